/*
 * Drives a press-and-hold voice message flow and publishes its progress as a StateFlow. press
 * starts the recorder in a coroutine, release stops it and hands the audio to the sender, and
 * retry resends what the sender still holds. The holding and disposed flags are shared with the
 * launched coroutines, so a release or dispose that arrives while recording is still starting is
 * handled when start returns. Each finished or failed action resets the state, usually to IDLE
 * with a notice.
 */
package com.garderex.userapp.feature.message

import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

internal class VoiceRecordingSession(
    private val scope: CoroutineScope,
    private val recorder: VoiceRecordingDevice,
    private val sender: VoiceMessageSender,
) {
    /**
     * A message left pending by the sender makes a new session open in RETRY, so the user can
     * resend it before recording again.
     */
    private val mutableState = MutableStateFlow(
        VoiceInputState(if (sender.hasPending) VoiceInputPhase.RETRY else VoiceInputPhase.IDLE),
    )
    val state: StateFlow<VoiceInputState> = mutableState.asStateFlow()
    /**
     * True from press until the release, interrupt, dispose or failure that ends the hold.
     */
    private var holding = false
    private var disposed = false
    private var operation: Job? = null
    private var timer: Job? = null

    fun press() {
        if (disposed || state.value.phase != VoiceInputPhase.IDLE) return
        holding = true
        mutableState.value = VoiceInputState(VoiceInputPhase.PREPARING)
        operation = scope.launch {
            try {
                val started = recorder.start()
                // A release or interrupt during PREPARING only clears holding, so this check
                // cancels the recorder and returns the state to IDLE.
                if (disposed || !holding) {
                    recorder.cancel()
                    if (!disposed) mutableState.value = VoiceInputState(
                        notice = if (started) "请重新按住说话" else "未能开始录音，请检查麦克风权限",
                    )
                    return@launch
                }
                if (!started) {
                    holding = false
                    mutableState.value = VoiceInputState(notice = "未能开始录音，请检查麦克风权限")
                    return@launch
                }
                mutableState.value = mutableState.value.copy(phase = VoiceInputPhase.RECORDING)
                // Counts elapsed seconds and stops the recording once the limit is reached.
                timer = scope.launch {
                    repeat(MaximumSeconds) { elapsed ->
                        delay(1_000)
                        mutableState.value = mutableState.value.copy(elapsedSeconds = elapsed + 1)
                    }
                    // After 60 ticks the seconds value reads 60 and the recording is ended as if
                    // the user had let go.
                    release()
                }
            } catch (failure: CancellationException) {
                // The recorder is cancelled and the exception rethrown, so cancellation still
                // reaches the scope.
                recorder.cancel()
                throw failure
            } catch (_: Exception) {
                recorder.cancel()
                holding = false
                mutableState.value = VoiceInputState(notice = "未能开始录音，请重试")
            }
        }
    }

    fun move(cancelOnRelease: Boolean) {
        if (holding) mutableState.value = state.value.copy(cancelOnRelease = cancelOnRelease)
    }

    fun release(cancelled: Boolean = false) {
        if (!holding || disposed) return
        holding = false
        // While the recorder is still starting, the press coroutine sees holding as false and
        // cleans up.
        if (state.value.phase == VoiceInputPhase.PREPARING) return
        if (state.value.phase != VoiceInputPhase.RECORDING) return
        timer?.cancel()
        // Dragging into the cancel area through move sets cancelOnRelease, so letting go there
        // discards the audio.
        val shouldCancel = cancelled || state.value.cancelOnRelease
        if (shouldCancel) {
            recorder.cancel()
            mutableState.value = VoiceInputState(notice = "已取消录音")
            return
        }
        mutableState.value = state.value.copy(phase = VoiceInputPhase.SENDING)
        operation = scope.launch {
            try {
                val audio = recorder.stop()
                // Missing audio means the recording broke off. Empty or short audio, for example
                // 800 ms, gets the too-short notice and is not sent.
                if (audio == null || audio.bytes.isEmpty() || audio.durationMillis < 1_000) {
                    mutableState.value = VoiceInputState(
                        notice = if (audio == null) "录音已中断，请重新录制" else "说话时间太短，请按住至少 1 秒",
                    )
                    return@launch
                }
                sender.send(audio)
                mutableState.value = VoiceInputState()
            } catch (failure: CancellationException) {
                recorder.cancel()
                throw failure
            } catch (_: Exception) {
                recorder.cancel()
                sendFailed()
            }
        }
    }

    fun retry() {
        if (disposed || state.value.phase != VoiceInputPhase.RETRY) return
        mutableState.value = state.value.copy(phase = VoiceInputPhase.SENDING, notice = null)
        operation = scope.launch {
            try {
                sender.retry()
                mutableState.value = VoiceInputState()
            } catch (failure: CancellationException) {
                throw failure
            } catch (_: Exception) {
                sendFailed()
            }
        }
    }

    /**
     * Leaves the session in RETRY only if the sender still holds the message, otherwise in IDLE,
     * with a notice in both cases.
     */
    private fun sendFailed() {
        mutableState.value = VoiceInputState(
            phase = if (sender.hasPending) VoiceInputPhase.RETRY else VoiceInputPhase.IDLE,
            notice = "语音发送未确认，请重试",
        )
    }

    fun interrupt() {
        if (state.value.phase != VoiceInputPhase.PREPARING && state.value.phase != VoiceInputPhase.RECORDING) return
        holding = false
        timer?.cancel()
        recorder.cancel()
        // In PREPARING the phase is kept, because the start coroutine resets it once it sees
        // holding is false.
        mutableState.value = if (state.value.phase == VoiceInputPhase.PREPARING) {
            state.value.copy(notice = "录音已中断，请重新按住说话")
        } else {
            VoiceInputState(notice = "录音已中断，请重新按住说话")
        }
    }

    fun clearNotice() {
        // Only IDLE notices are cleared, so the RETRY notice stays until a retry succeeds.
        if (state.value.phase == VoiceInputPhase.IDLE) {
            mutableState.value = state.value.copy(notice = null)
        }
    }

    fun dispose() {
        // Setting disposed makes press, release and retry no-ops, and makes a pending start stop
        // without touching the state.
        disposed = true
        holding = false
        timer?.cancel()
        operation?.cancel()
        recorder.cancel()
    }

    private companion object {
        const val MaximumSeconds = 60
    }
}
