/*
 * Suspends 1800 ms, then emits LiveRoomEvent.SnackShown through the callback.
 */
package com.garderex.userapp.feature.live

import kotlinx.coroutines.delay

internal suspend fun snackAutoDismiss(onEvent: (LiveRoomEvent) -> Unit) {
    delay(1800)
    onEvent(LiveRoomEvent.SnackShown)
}
