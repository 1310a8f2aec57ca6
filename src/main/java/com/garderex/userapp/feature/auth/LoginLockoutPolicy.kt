/*
 * Pure lockout arithmetic over an immutable LockoutState. Callers pass in the current state and a
 * clock reading and get a new state back, so the caller owns both storage and time.
 */
package com.garderex.userapp.feature.auth

internal object LoginLockoutPolicy {
    const val MAX_ATTEMPTS = 5
    const val LOCK_DURATION_MS = 15 * 60 * 1000L

    data class LockoutState(
        val failedAttempts: Int = 0,
        val lockedUntilMs: Long? = null,
    )

    fun onFailure(current: LockoutState, nowMs: Long): LockoutState {
        val next = current.failedAttempts + 1
        return if (next >= MAX_ATTEMPTS) {
            // The fifth failure locks the account for 15 minutes and resets the counter, so the
            // user gets five fresh attempts once the lock expires.
            LockoutState(failedAttempts = 0, lockedUntilMs = nowMs + LOCK_DURATION_MS)
        } else {
            LockoutState(failedAttempts = next, lockedUntilMs = current.lockedUntilMs)
        }
    }

    fun onSuccess(): LockoutState = LockoutState()

    fun isLocked(state: LockoutState, nowMs: Long): Boolean {
        val until = state.lockedUntilMs ?: return false
        return nowMs < until
    }

    fun remainingMs(state: LockoutState, nowMs: Long): Long {
        val until = state.lockedUntilMs ?: return 0L
        return (until - nowMs).coerceAtLeast(0L)
    }

    fun remainingMinutes(state: LockoutState, nowMs: Long): Int {
        val ms = remainingMs(state, nowMs)
        if (ms <= 0L) return 0
        // Rounds up to whole minutes: 60,001 ms left shows as 2, and 1 ms shows as 1.
        return ((ms + 60_000L - 1) / 60_000L).toInt()
    }
}
