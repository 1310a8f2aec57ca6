/*
 * Records microphone audio into a temporary AAC file in MPEG-4 format in the app cache, then
 * returns it as bytes. Recordings are capped at MAX_AUDIO_DURATION_MILLIS and MAX_AUDIO_BYTES.
 * start asks for permission, then configures and starts a MediaRecorder and keeps it with its file
 * and start time. stop or cancel takes these back, releases the recorder and deletes the file.
 * Progress is published through state, and the MediaRecorder listener callbacks can also change
 * it.
 */
package com.garderex.userapp.core.platform

import android.media.MediaRecorder
import android.os.Build
import java.io.File
import java.io.FileInputStream
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

class AudioRecorder {
    private val mutableState = MutableStateFlow(AudioState.IDLE)
    val state: StateFlow<AudioState> = mutableState
    private var recorder: MediaRecorder? = null
    private var outputFile: File? = null
    private var startedAtMillis = 0L
    private var reachedLimit = false

    suspend fun requestPermission(): Boolean =
        PermissionManager().request(AppPermission.MICROPHONE, PermissionPurpose.RECORD_AUDIO) == PermissionStatus.GRANTED

    suspend fun start(): Boolean {
        // Only one recording can run at a time, so a second start returns false and leaves the
        // running one alone.
        if (recorder != null) return false
        if (!requestPermission()) return false
        val context = AndroidAudioRecorderBridge.appContext ?: return false
        val file = File.createTempFile("chat_audio_", ".m4a", context.cacheDir)
        val next = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) MediaRecorder(context) else @Suppress("DEPRECATION") MediaRecorder()
        // Any exception from configuring, prepare or start ends here, and the fields are assigned
        // only after start succeeds.
        val started = runCatching {
            next.setAudioSource(MediaRecorder.AudioSource.MIC)
            next.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4)
            next.setAudioEncoder(MediaRecorder.AudioEncoder.AAC)
            next.setAudioEncodingBitRate(64_000)
            next.setAudioSamplingRate(44_100)
            next.setMaxDuration(MAX_AUDIO_DURATION_MILLIS.toInt())
            next.setMaxFileSize(MAX_AUDIO_BYTES)
            // The recorder stops by itself once the duration or size limit is hit.
            next.setOnInfoListener { _, what, _ ->
                if (what == MediaRecorder.MEDIA_RECORDER_INFO_MAX_DURATION_REACHED || what == MediaRecorder.MEDIA_RECORDER_INFO_MAX_FILESIZE_REACHED) {
                    // Lets stop keep the file even when MediaRecorder.stop throws after this
                    // automatic stop.
                    reachedLimit = true
                    mutableState.value = AudioState.IDLE
                }
            }
            next.setOnErrorListener { _, _, _ -> mutableState.value = AudioState.FAILED }
            next.setOutputFile(file.absolutePath)
            next.prepare()
            next.start()
            this.recorder = next
            outputFile = file
            startedAtMillis = System.currentTimeMillis()
            reachedLimit = false
            mutableState.value = AudioState.RECORDING
        }.isSuccess
        // The half-built recorder is released and its temp file removed, so a failed start leaves
        // nothing behind.
        if (!started) {
            next.release()
            file.delete()
            mutableState.value = AudioState.FAILED
            return false
        }
        return true
    }

    suspend fun stop(): RecordedAudio? {
        val active = recorder ?: return null
        val file = outputFile
        // The fields are cleared before stopping, so a later start can run even if this stop
        // fails.
        recorder = null
        outputFile = null
        // Duration is wall-clock time, clamped to the limit: 75,000 ms elapsed after an automatic
        // stop reports 60,000, and a clock set backwards gives 0.
        val duration = (System.currentTimeMillis() - startedAtMillis).coerceIn(0L, MAX_AUDIO_DURATION_MILLIS)
        val stopped = runCatching { active.stop() }.isSuccess
        active.release()
        // The recording is rejected if stop failed with no limit reached, if the file is missing,
        // or if it is larger than MAX_AUDIO_BYTES.
        if ((!stopped && !reachedLimit) || file == null || !file.exists() || file.length() > MAX_AUDIO_BYTES) {
            file?.delete()
            mutableState.value = AudioState.FAILED
            return null
        }
        // A read error gives null bytes, which marks the state FAILED and makes stop return null.
        val bytes = runCatching { FileInputStream(file).use { it.readBytesLimited(MAX_AUDIO_BYTES) } }.getOrNull()
        file.delete()
        mutableState.value = if (bytes == null) AudioState.FAILED else AudioState.IDLE
        return bytes?.let {
            RecordedAudio(it, "audio_${System.currentTimeMillis()}.m4a", "audio/mp4", duration)
        }
    }

    fun cancel() {
        val active = recorder
        recorder = null
        // stop can throw when nothing was captured, and the error is ignored because the recording
        // is being thrown away.
        runCatching { active?.stop() }
        active?.release()
        outputFile?.delete()
        outputFile = null
        reachedLimit = false
        mutableState.value = AudioState.IDLE
    }
}
