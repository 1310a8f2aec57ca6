/*
 * Contract for sending recorded audio, with a pending flag and a retry call.
 */
package com.garderex.userapp.feature.message

import com.garderex.userapp.core.platform.RecordedAudio

internal interface VoiceMessageSender {
    val hasPending: Boolean
    suspend fun send(audio: RecordedAudio)
    suspend fun retry()
}
