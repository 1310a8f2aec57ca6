/*
 * Computes exponential reconnect delays in seconds, capped at 30.
 */
@file:JvmName("WsBackoffKt")

package com.garderex.userapp.core.network.ws

const val WS_BACKOFF_CAP_SECONDS = 30L
const val WS_MAX_RECONNECT_RETRIES = 5

/** 指数退避第 N 次重连的等待秒数。最多 5 次后固定 30s。 */
fun wsBackoffSeconds(attempt: Int): Long {
    // Negative attempts count as 0; for example, attempt 3 gives 1 shl 3 = 8s, and attempt 5 or
    // more gives 30s.
    val safe = if (attempt < 0) 0 else attempt
    return if (safe >= WS_MAX_RECONNECT_RETRIES) WS_BACKOFF_CAP_SECONDS
    else minOf(1L shl safe, WS_BACKOFF_CAP_SECONDS)
}
