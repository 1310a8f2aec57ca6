/*
 * Timeout lengths in milliseconds for the first-frame and rebuffer waits.
 */
@file:JvmName("PlaybackTimeoutGuardKt")

package com.garderex.userapp.core.platform

const val PLAYBACK_FIRST_FRAME_TIMEOUT_MS: Long = 15_000

const val PLAYBACK_REBUFFER_TIMEOUT_MS: Long = 20_000
