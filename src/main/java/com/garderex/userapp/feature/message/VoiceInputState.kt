/*
 * Immutable snapshot of voice input; defaults mean idle, zero seconds, no notice.
 */
package com.garderex.userapp.feature.message

internal data class VoiceInputState(
    val phase: VoiceInputPhase = VoiceInputPhase.IDLE,
    val elapsedSeconds: Int = 0,
    val cancelOnRelease: Boolean = false,
    val notice: String? = null,
)
