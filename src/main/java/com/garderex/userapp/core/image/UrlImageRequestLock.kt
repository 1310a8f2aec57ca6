/*
 * Runs blocks one at a time per key, with a guard mutex protecting the map of counted per-key
 * entries.
 */
package com.garderex.userapp.core.image

import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

// Serializes work per key; each key's mutex is reference-counted and dropped when its last user leaves.
class UrlImageRequestLock {
    private val guard = Mutex()
    private val entries = mutableMapOf<String, Entry>()

    suspend fun <T> withKey(
        key: String,
        block: suspend () -> T,
    ): T {
        // Counting the user before waiting keeps a releasing caller from removing the entry that
        // others still wait on.
        val entry = guard.withLock {
            entries.getOrPut(key) { Entry() }.also { it.users += 1 }
        }
        return try {
            entry.mutex.withLock {
                block()
            }
        } finally {
            // NonCancellable ensures a cancelled caller still decrements, otherwise the entry
            // would never be removed.
            withContext(NonCancellable) {
                guard.withLock {
                    entry.users -= 1
                    if (entry.users == 0) entries.remove(key)
                }
            }
        }
    }

    private class Entry(
        val mutex: Mutex = Mutex(),
        var users: Int = 0,
    )

    /**
     * Includes keys whose callers are still waiting.
     */
    internal suspend fun pendingKeyCount(): Int = guard.withLock { entries.size }
}
