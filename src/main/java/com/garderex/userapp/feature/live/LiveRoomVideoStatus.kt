/*
 * Marks whether a live room's video is loading, ready or failed.
 */
package com.garderex.userapp.feature.live

internal enum class LiveRoomVideoStatus {
    Loading,
    Ready,
    Failed,
}
