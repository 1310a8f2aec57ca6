package com.garderex.userapp.feature.live

/**
 * Possible states while loading a live room; all are singletons except Error, which carries a
 * message.
 */
sealed interface RoomLoadState {
    data object Loading : RoomLoadState
    data object SessionChanged : RoomLoadState
    data object Success : RoomLoadState
    data object Waiting : RoomLoadState
    data object Replay : RoomLoadState
    data object Ended : RoomLoadState
    data class Error(val message: String) : RoomLoadState
}
