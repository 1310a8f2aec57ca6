/*
 * Tells whether a timeout wait precedes the first frame or follows it.
 */
package com.garderex.userapp.core.platform

enum class PlaybackTimeoutPhase {
    FIRST_FRAME,
    REBUFFER
}
