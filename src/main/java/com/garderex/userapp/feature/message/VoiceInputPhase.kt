/*
 * Lists the stages a voice input moves through, from idle to retry.
 */
package com.garderex.userapp.feature.message

internal enum class VoiceInputPhase {
    IDLE,
    PREPARING,
    RECORDING,
    SENDING,
    RETRY,
}
