/*
 * Builds a hold-to-talk voice input for an IMS chat. rememberImsVoiceSession wires an
 * AudioRecorder and the session controller into one VoiceRecordingSession and runs effects that
 * interrupt it when needed. ImsVoiceComposer turns press, drag and release gestures into calls on
 * that session and draws its label and colour from the session's state flow. The same session
 * object must reach the composer so gestures and effects act on one state.
 */
package com.garderex.userapp.feature.message

import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import com.garderex.userapp.core.im.ims.ImsSessionController
import com.garderex.userapp.core.platform.AppLifecycle
import com.garderex.userapp.core.platform.AppLifecycleState
import com.garderex.userapp.core.platform.AudioPlayback
import com.garderex.userapp.core.platform.AudioRecorder
import com.garderex.userapp.core.platform.AudioState
import com.garderex.userapp.core.platform.RecordedAudio
import com.garderex.userapp.core.ui.theme.AppColors
import com.garderex.userapp.core.ui.theme.AppShapes
import com.garderex.userapp.core.ui.theme.AppSizes
import com.garderex.userapp.core.ui.theme.AppSpacing
import com.garderex.userapp.core.ui.theme.AppTypography
import kotlinx.coroutines.delay

@Composable
internal fun rememberImsVoiceSession(controller: ImsSessionController): VoiceRecordingSession {
    val scope = rememberCoroutineScope()
    // Both the recorder and the session are keyed on the controller, so a new controller gets a
    // fresh recorder and session, while recomposition keeps the old ones.
    val recorder = remember(controller) { AudioRecorder() }
    val voice = remember(controller) {
        VoiceRecordingSession(
            scope = scope,
            recorder = object : VoiceRecordingDevice {
                override suspend fun start(): Boolean {
                    // Any playing audio is stopped before the recorder starts, so the two don't
                    // run at once.
                    AudioPlayback.stop()
                    return recorder.start()
                }

                override suspend fun stop(): RecordedAudio? = recorder.stop()
                override fun cancel() = recorder.cancel()
            },
            sender = object : VoiceMessageSender {
                // This is a getter, so every read asks the controller again instead of keeping a
                // copy taken at creation.
                override val hasPending: Boolean get() = controller.hasPendingVoice
                override suspend fun send(audio: RecordedAudio) = controller.sendVoice(audio)
                override suspend fun retry() = controller.retryVoice()
            },
        )
    }
    val audioState by recorder.state.collectAsState()
    val lifecycle by AppLifecycle.state.collectAsState()
    val chatState by controller.state.collectAsState()
    val voiceState by voice.state.collectAsState()

    // The session is disposed when this call leaves composition, or when a new controller replaces
    // the remembered session.
    DisposableEffect(voice) {
        onDispose { voice.dispose() }
    }
    // Re-runs whenever one of the three keys changes, and interrupts when the app is in the
    // background, the chat status is "closed", or the chat is closing.
    LaunchedEffect(lifecycle, chatState.status, chatState.closing) {
        if (
            lifecycle == AppLifecycleState.BACKGROUND ||
            chatState.status == "closed" ||
            chatState.closing
        ) {
            voice.interrupt()
        }
    }
    // A FAILED recorder state ends the current voice input through the same interrupt path.
    LaunchedEffect(audioState) {
        if (audioState == AudioState.FAILED) voice.interrupt()
    }
    // A notice is cleared only after three seconds in IDLE. If the notice or phase changes during
    // the delay, the effect restarts and the timer begins again.
    LaunchedEffect(voiceState.notice, voiceState.phase) {
        if (voiceState.notice != null && voiceState.phase == VoiceInputPhase.IDLE) {
            delay(3_000)
            voice.clearNotice()
        }
    }
    return voice
}

@Composable
internal fun ImsVoiceComposer(
    session: VoiceRecordingSession,
    modifier: Modifier = Modifier,
) {
    val voiceState by session.state.collectAsState()
    val density = LocalDensity.current
    // For example, 56 dp at density 2.0 is 112 px of upward travel needed to arm cancellation.
    val cancelThreshold = with(density) { 56.dp.toPx() }
    // In RECORDING the label follows cancelOnRelease, so it flips between cancel and send as the
    // finger crosses the threshold.
    val label = when {
        voiceState.phase == VoiceInputPhase.PREPARING -> "正在准备麦克风…"
        voiceState.phase == VoiceInputPhase.RECORDING ->
            if (voiceState.cancelOnRelease) "松开取消" else "松开发送"
        voiceState.phase == VoiceInputPhase.SENDING -> "正在发送…"
        voiceState.phase == VoiceInputPhase.RETRY -> "请先重试上次语音"
        else -> "按住说话"
    }
    Box(
        modifier = modifier
            .fillMaxWidth()
            .heightIn(min = AppSizes.inputMinHeight)
            .background(
                if (voiceState.phase == VoiceInputPhase.RECORDING)
                    AppColors.surfaceDisabled else AppColors.surfaceMuted,
                AppShapes.input,
            )
            .testTag("chat_voice_hold")
            .semantics { contentDescription = "按住说话，松开发送，上滑取消" }
            .pointerInput(session) {
                awaitEachGesture {
                    val down = awaitFirstDown()
                    down.consume()
                    // The session is told about the press before any movement is tracked.
                    session.press()
                    var ended = false
                    try {
                        while (true) {
                            val event = awaitPointerEvent()
                            val change = event.changes.firstOrNull { it.id == down.id } ?: break
                            // Dragging upward past the threshold arms cancellation.
                            val travel = change.position.y - down.position.y
                            // Screen y grows downward. A press at y 400 moved to y 280 gives
                            // travel -120, which is at or below -112, so cancel is armed. This is
                            // called on every event, so sliding back down disarms it.
                            session.move(travel <= -cancelThreshold)
                            // Lifting the tracked finger is the only normal end. It releases with
                            // the current cancel choice and marks the gesture as ended.
                            if (!change.pressed) {
                                session.release()
                                change.consume()
                                ended = true
                                break
                            }
                            // If another handler consumed the change, tracking stops here, and the
                            // finally block cancels.
                            if (change.isConsumed) break
                            // A second finger pressing down aborts the gesture the same way.
                            if (event.changes.any { it.id != down.id && it.pressed }) break
                            change.consume()
                        }
                    } finally {
                        // Any exit without a normal lift releases with cancelRequested. This
                        // includes a lost pointer, a consumed change, a second finger, or a
                        // cancelled coroutine.
                        if (!ended) session.release(cancelled = true)
                    }
                }
            }
            .padding(
                horizontal = AppSpacing.small,
                vertical = AppSpacing.small,
            ),
        contentAlignment = Alignment.Center,
    ) {
        // The label is the only content, centred by the Box.
        Text(label, color = AppColors.textBody, style = AppTypography.body)
    }
}
