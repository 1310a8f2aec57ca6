/*
 * Tracks retry backoff for prewarm failures per room and session, holding at most 16 entries.
 * recordFailure sets the next retry time, remainingMs reports how long is left, and recordSuccess
 * clears the entry.
 */
package com.garderex.userapp.feature.live

import kotlin.time.TimeSource

internal class LiveRoomPrewarmBackoff(private val nowMs: () -> Long = { clock.elapsedNow().inWholeMilliseconds }) {
    private data class Failure(val count: Int, val retryAtMs: Long)

    private val failures = LinkedHashMap<Pair<Long, Long>, Failure>()

    fun remainingMs(roomId: Long, sessionId: Long): Long {
        val retryAt = failures[roomId to sessionId]?.retryAtMs ?: 0L
        return (retryAt - nowMs()).coerceAtLeast(0L)
    }

    fun recordFailure(roomId: Long, sessionId: Long): Long {
        // Non-positive ids are never recorded and get no delay.
        if (roomId <= 0L || sessionId <= 0L) return 0L
        // Failures from other sessions of the same room are no longer relevant.
        failures.keys.filter { it.first == roomId && it.second != sessionId }.forEach(failures::remove)
        val key = roomId to sessionId
        val nextCount = ((failures.remove(key)?.count ?: 0) + 1).coerceAtMost(MAX_FAILURES)
        // Delays run 5000, 10000, 20000, then 40000, which is capped to 30000 ms.
        val delayMs = (RETRY_BASE_MS shl (nextCount - 1)).coerceAtMost(RETRY_MAX_MS)
        // The earlier remove puts this key at the end of insertion order, so eviction drops the
        // entry whose last failure is oldest.
        failures[key] = Failure(nextCount, nowMs() + delayMs)
        // Evict the oldest entries once the map grows too large.
        while (failures.size > MAX_ENTRIES) failures.remove(failures.keys.first())
        return delayMs
    }

    fun recordSuccess(roomId: Long, sessionId: Long) {
        failures.remove(roomId to sessionId)
    }

    private companion object {
        val clock = TimeSource.Monotonic.markNow()
        const val RETRY_BASE_MS = 5_000L
        const val RETRY_MAX_MS = 30_000L
        const val MAX_FAILURES = 4
        const val MAX_ENTRIES = 16
    }
}
