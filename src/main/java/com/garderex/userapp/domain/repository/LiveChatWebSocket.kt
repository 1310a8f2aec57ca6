/*
 * Abstracts a live room's chat socket. Callers connect with a URL, room and session, then observe
 * events and connection state. They send chats and watch heartbeats, then disconnect. Both sends
 * report a Boolean, and only sendChat suspends.
 */
package com.garderex.userapp.domain.repository

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.StateFlow

interface LiveChatWebSocket {
    val events: Flow<WsEvent>
    val connectionState: StateFlow<WsConnectionState>

    /** Connect to the given WebSocket URL for the given room. */
    fun connect(
        wsUrl: String,
        roomId: Long,
        roomSessionId: Long,
    )

    fun disconnect()

    /** Send a chat message. */
    suspend fun sendChat(content: String): Boolean

    /** Send a live player heartbeat. */
    fun sendWatchHeartbeat(
        playing: Boolean,
        visible: Boolean,
    ): Boolean
}
