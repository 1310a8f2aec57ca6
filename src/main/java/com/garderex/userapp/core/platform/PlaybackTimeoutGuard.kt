/*
 * Decides whether a playback attempt's timeout may fire, first while waiting for the first frame
 * and later during rebuffering. Each started wait returns a token for the caller to schedule. A
 * rendered frame, started playback, pause or invalidation cancels the wait by advancing a
 * sequence, so a late timer holding an older token is refused by consumeTimeout. Call activate
 * first, because events for any other key are ignored.
 */
package com.garderex.userapp.core.platform

class PlaybackTimeoutGuard {
    private var activeAttemptKey: String? = null
    private var hasRenderedFirstFrame = false
    private var activeWait: PlaybackTimeoutToken? = null
    private var waitSequence = 0L

    fun activate(attemptKey: String): PlaybackTimeoutToken {
        activeAttemptKey = attemptKey
        hasRenderedFirstFrame = false
        return beginWait(attemptKey, PlaybackTimeoutPhase.FIRST_FRAME)
    }

    fun firstFrameRendered(attemptKey: String): Boolean {
        if (attemptKey != activeAttemptKey) return false
        hasRenderedFirstFrame = true
        cancelWait()
        return true
    }

    fun bufferingStarted(attemptKey: String): PlaybackTimeoutToken? {
        // Buffering before the first frame leaves the first-frame wait running, so no new wait
        // starts.
        if (attemptKey != activeAttemptKey || !hasRenderedFirstFrame) return null
        return beginWait(attemptKey, PlaybackTimeoutPhase.REBUFFER)
    }

    fun playbackStarted(attemptKey: String): Boolean {
        if (attemptKey != activeAttemptKey || !hasRenderedFirstFrame) return false
        cancelWait()
        return true
    }

    fun pause(attemptKey: String) {
        if (attemptKey == activeAttemptKey) cancelWait()
    }

    fun resume(attemptKey: String): PlaybackTimeoutToken? {
        if (attemptKey != activeAttemptKey) return null
        // After a pause, resuming restarts the wait for the attempt's current phase with a fresh
        // token.
        val phase =
            if (hasRenderedFirstFrame) PlaybackTimeoutPhase.REBUFFER
            else PlaybackTimeoutPhase.FIRST_FRAME
        return beginWait(attemptKey, phase)
    }

    // Only the token of the current wait (compared by identity) may fire a timeout.
    fun consumeTimeout(token: PlaybackTimeoutToken): Boolean {
        if (token.attemptKey != activeAttemptKey ||
            token != activeWait
        ) {
            return false
        }
        cancelWait()
        return true
    }

    fun invalidate(attemptKey: String) {
        if (activeAttemptKey == attemptKey) invalidate()
    }

    fun invalidate() {
        activeAttemptKey = null
        hasRenderedFirstFrame = false
        cancelWait()
    }

    private fun beginWait(
        attemptKey: String,
        phase: PlaybackTimeoutPhase
    ): PlaybackTimeoutToken {
        // Example: activate yields sequence 1, a first frame advances it to 2, and later buffering
        // yields token 3.
        waitSequence += 1L
        return PlaybackTimeoutToken(
            attemptKey = attemptKey,
            sequence = waitSequence,
            phase = phase
        ).also { token -> activeWait = token }
    }

    // Advancing the sequence makes any earlier token stale.
    private fun cancelWait() {
        waitSequence += 1L
        activeWait = null
    }
}
