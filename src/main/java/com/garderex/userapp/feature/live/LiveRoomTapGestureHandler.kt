/*
 * Handles taps on the live room. A double tap sends a like at the tap position, and a completed
 * press dismisses the composer, but both happen only after the room has loaded. Callbacks are read
 * through State at tap time, so the latest lambdas run.
 */
package com.garderex.userapp.feature.live

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.runtime.State
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope

private class LiveRoomTapGestureHandler(
    private val state: LiveRoomState,
    private val currentOnEvent: State<(LiveRoomEvent) -> Unit>,
    private val dismissComposer: State<() -> Unit>,
) : PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke() {
        detectTapGestures(
            onDoubleTap = { offset ->
                if (state.loadState is RoomLoadState.Success) {
                    currentOnEvent.value.invoke(LiveRoomEvent.TapLike(offset.x, offset.y))
                }
            },
            onPress = {
                if (tryAwaitRelease() && state.loadState is RoomLoadState.Success) {
                    dismissComposer.value.invoke()
                }
            },
        )
    }
}
