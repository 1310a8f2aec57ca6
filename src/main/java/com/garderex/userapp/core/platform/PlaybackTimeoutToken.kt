/*
 * Marks one timeout wait; as a plain class it compares by identity.
 */
package com.garderex.userapp.core.platform

class PlaybackTimeoutToken(
    val attemptKey: String,
    val sequence: Long,
    val phase: PlaybackTimeoutPhase
)
