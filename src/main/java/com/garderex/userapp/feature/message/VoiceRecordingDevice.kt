/*
 * Recorder contract: start reports success, stop may yield no audio, and cancel doesn't suspend.
 */
package com.garderex.userapp.feature.message

import com.garderex.userapp.core.platform.RecordedAudio

internal interface VoiceRecordingDevice {
    suspend fun start(): Boolean

    suspend fun stop(): RecordedAudio?

    fun cancel()
}
