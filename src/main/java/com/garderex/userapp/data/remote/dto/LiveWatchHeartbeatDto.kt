/*
 * Serializable heartbeat message reporting whether playback is currently playing and visible.
 */
package com.garderex.userapp.data.remote.dto

import kotlinx.serialization.Serializable

@Serializable
data class LiveWatchHeartbeatDto(
    val type: String = "watch_heartbeat",
    val playing: Boolean,
    val visible: Boolean,
)
