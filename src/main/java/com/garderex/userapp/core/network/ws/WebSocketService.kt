/*
 * Platform-neutral WebSocket contract: connect and disconnect drive the link, messages of type T
 * arrive on events, and link status on connectionState.
 */
package com.garderex.userapp.core.network.ws

import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow

/**
 * 多平台 WebSocket 抽象。
 *
 * - [connect]/[disconnect]：建立 / 断开连接
 * - [events]：消息流
 * - [connectionState]：UI 可订阅的链路状态
 */
interface WebSocketService<T> {
    fun connect(url: String)
    fun disconnect()
    val events: SharedFlow<T>
    val connectionState: StateFlow<WsConnectionState>
}
