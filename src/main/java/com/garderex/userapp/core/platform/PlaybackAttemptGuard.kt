/*
 * Tracks which playback attempt is current, so events from other attempts are refused and each
 * attempt reports its terminal event at most once; a key must be activated before any of its
 * events are accepted.
 */
package com.garderex.userapp.core.platform

class PlaybackAttemptGuard {
    private var activeKey: String? = null
    private var terminalKey: String? = null

    fun activate(key: String) {
        if (activeKey == key) return
        activeKey = key
        terminalKey = null
    }

    fun accepts(key: String): Boolean = activeKey == key

    // Reports a terminal event at most once per active attempt.
    fun consumeTerminal(key: String): Boolean {
        if (!accepts(key) || terminalKey == key) return false
        terminalKey = key
        // Clearing the active key refuses further events for it until it is activated again.
        activeKey = null
        return true
    }

    fun invalidate(key: String) {
        if (activeKey == key) invalidate()
    }

    fun invalidate() {
        activeKey = null
        terminalKey = null
    }
}
