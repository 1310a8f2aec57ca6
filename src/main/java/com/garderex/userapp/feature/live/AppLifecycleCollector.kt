/*
 * Relays every app lifecycle state emitted by a flow straight to the view model's playback session
 * coordinator, unchanged.
 */
package com.garderex.userapp.feature.live

import com.garderex.userapp.core.platform.AppLifecycleState
import kotlinx.coroutines.flow.FlowCollector

internal class AppLifecycleCollector(
    private val model: LiveRoomViewModel,
) : FlowCollector<AppLifecycleState> {
    override suspend fun emit(value: AppLifecycleState) {
        model.playbackSessionCoordinator.onLifecycleChanged(value)
    }
}
