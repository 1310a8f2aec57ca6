/*
 * SessionExpiredNotifier whose callback returns immediately and has no side effects.
 */
package com.garderex.userapp.core.network

/** 空实现：不触发任何副作用。 */
object NoopSessionExpiredNotifier : SessionExpiredNotifier {
    override suspend fun onSessionExpired() {
        // no-op
    }
}
