/*
 * Broadcasts auth events to all current collectors; nothing is replayed, so a collector that
 * subscribes late misses earlier events.
 */
package com.garderex.userapp.core.network

import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow

class AuthEventBus : SessionExpiredNotifier {
    /**
     * The buffer lets emit return without suspending while slow collectors fall up to 16 events
     * behind.
     */
    private val _events = MutableSharedFlow<AuthEvent>(extraBufferCapacity = 16)
    val events: SharedFlow<AuthEvent> = _events.asSharedFlow()

    override suspend fun onSessionExpired() {
        _events.emit(AuthEvent.SessionExpired)
    }

    suspend fun onServerChanged() {
        _events.emit(AuthEvent.ServerChanged)
    }
}
