package com.garderex.userapp.feature.live

/**
 * Which overlay covers replay playback: none, loading, or error.
 */
internal enum class ReplayPlaybackOverlay {
    None,
    Loading,
    Error,
}
