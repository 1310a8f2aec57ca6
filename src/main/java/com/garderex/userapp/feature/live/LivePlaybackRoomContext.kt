/*
 * Bundles the room, transition and room-session ids with a client session string in one value.
 */
package com.garderex.userapp.feature.live

data class LivePlaybackRoomContext(
    val roomId: Long,
    val transitionId: Long,
    val roomSessionId: Long,
    val clientSessionId: String
)
