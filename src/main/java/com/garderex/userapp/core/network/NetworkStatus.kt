/*
 * Holds one process-wide network availability value in a StateFlow that starts as UNKNOWN. Code in
 * the same module switches it to ONLINE or OFFLINE, and observers receive only the latest value.
 */
package com.garderex.userapp.core.network

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * 网络状态观察。
 */
object NetworkStatus {

    private val mutableAvailability = MutableStateFlow(NetworkAvailability.UNKNOWN)

    /** 可观察网络可用性 */
    val availability: StateFlow<NetworkAvailability> = mutableAvailability.asStateFlow()

    /** 标记为在线 */
    internal fun markOnline() {
        // Setting the value it already holds emits nothing, because StateFlow conflates equal
        // values.
        mutableAvailability.value = NetworkAvailability.ONLINE
    }

    /** 标记为离线 */
    internal fun markOffline() {
        mutableAvailability.value = NetworkAvailability.OFFLINE
    }

    /** 测试用重置 */
    internal fun resetForTest() {
        mutableAvailability.value = NetworkAvailability.UNKNOWN
    }
}
