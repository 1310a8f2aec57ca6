package com.garderex.userapp.data.remote

fun reconnectAttemptAfterDisconnect(
    previousAttempt: Int,
    connectedDurationMillis: Long?,
): Int = if (
    connectedDurationMillis != null &&
    connectedDurationMillis >= STABLE_CONNECTION_RESET_MS
) {
    // A long-lived connection restarts the attempt count.
    1
} else {
    previousAttempt.coerceAtLeast(0) + 1
}

private const val CHAT_SEND_TIMEOUT_MS = 5_000L
private const val SESSION_CLOSE_TIMEOUT_MS = 1_500L
private const val STABLE_CONNECTION_RESET_MS = 30_000L
