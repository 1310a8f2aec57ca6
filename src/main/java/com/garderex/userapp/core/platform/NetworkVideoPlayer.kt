/*
 * Network video counts as playing only when it is requested, its first frame has rendered, and the
 * native player reports playing.
 */
package com.garderex.userapp.core.platform

internal fun isConfirmedNetworkVideoPlayback(
    isRequestedToPlay: Boolean,
    hasRenderedFirstFrame: Boolean,
    playerReportsPlaying: Boolean,
): Boolean =
    isRequestedToPlay && hasRenderedFirstFrame && playerReportsPlaying
