/*
 * Bundles event identifiers with server time. Every field has a default, so callers can supply any
 * subset.
 */
package com.garderex.userapp.domain.repository

data class WsEventContext(
    val eventId: String = "",
    val roomId: Long = 0,
    val roomSessionId: Long = 0,
    val serverTime: Long = 0L,
)
