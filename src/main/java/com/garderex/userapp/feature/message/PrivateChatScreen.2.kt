/*
 * Builds two pieces of a private chat screen in Compose: an end-consultation action and the
 * message composer. Both are wrapped in key blocks tied to the view model and the current user's
 * id. The composer shows one of two things. When a closing text is given, it shows a centred
 * notice with closed-consultation actions. Otherwise it shows the full ChatComposer, whose
 * callbacks send ChatEvent values to the view model. The order action either sets a boolean state
 * shared with the caller or passes "order" to a caller-supplied function.
 */
package com.garderex.userapp.feature.message

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.key
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.garderex.userapp.core.im.ImMessage
import com.garderex.userapp.core.im.ImScene
import com.garderex.userapp.core.im.ims.ImsSessionState
import com.garderex.userapp.core.ui.emoji.BeiXiaoBaoEmoji
import com.garderex.userapp.core.ui.theme.AppColors
import com.garderex.userapp.core.ui.theme.AppSpacing
import com.garderex.userapp.core.ui.theme.AppTypography

/**
 * These one-line helpers only read or write the value of the MutableState they are given, with no
 * extra logic.
 */
private fun readStringState3(state: MutableState<String>): String = state.value
private fun readStringState2(state: MutableState<String>): String = state.value

private fun readStringState(state: MutableState<String>): String = state.value
private fun messageStateValue1(state: MutableState<ImMessage?>): ImMessage? = state.value
private fun messageStateValue2(state: MutableState<ImMessage?>): ImMessage? = state.value
private fun readBooleanState(state: MutableState<Boolean>): Boolean = state.value
private fun setBooleanState(state: MutableState<Boolean>, z: Boolean) {
    state.value = z
}

@Composable
private fun endConsultationAction(model: ChatViewModel, state: State<ChatState>, scope: RowScope) {
    val currentUser = chatStateOf(state).currentUser
    // Keying on the model and user id means a change of either drops everything remembered inside
    // and rebuilds the action for the new session.
    key(model, currentUser?.id) {
        ImsEndConsultationAction(model.imsSession)
    }
}

@Composable
private fun composerContent(model: ChatViewModel, s: String?, z: Boolean, function: (String) -> Unit, state: MutableState<Boolean>, state3: State<ChatState>, state4: MutableState<String>) {
    val currentUser = chatStateOf(state3).currentUser
    // The same key makes the remembered voice session and callbacks start fresh when the user or
    // model changes.
    key(model, currentUser?.id) {
        var session: VoiceRecordingSession? = null
        // The voice session stays null when there is no current user or no IMS session, so
        // ChatComposer then receives null.
        if (currentUser != null) {
            val session2 = model.imsSession
            session = if (session2 == null) null else rememberImsVoiceSession(session2)
        }
        // A non-null s selects the closed-consultation layout instead of the composer.
        if (s != null) {
            Column(
                modifier = Modifier.fillMaxWidth().background(AppColors.surface).padding(horizontal = AppSpacing.pageHorizontal, vertical = AppSpacing.medium),
                verticalArrangement = Arrangement.spacedBy(AppSpacing.small),
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                val session3 = model.imsSession
                // This remember has no keys, so the lambda is built once per key block and passes
                // each chosen string to setStringState with state4.
                ImsClosedConsultationActions(session3, remember<(String) -> Unit> { { setStringState(state4, it) } })
                Text(
                    text = s,
                    style = AppTypography.hint,
                    color = AppColors.textSecondary,
                    textAlign = TextAlign.Center
                )
            }
        } else {
            val session4 = model.imsSession
            // State is collected only when an IMS session exists. Without one, imsSessionState is
            // null.
            val collectAsStateWithLifecycle = session4?.state?.collectAsStateWithLifecycle()
            val imsSessionState: ImsSessionState? = collectAsStateWithLifecycle?.value
            // The fifth argument is true only for an owned session whose status is not "closed".
            // For example, owned with status "active" gives true, while owned with status "closed"
            // gives false. The callbacks are remembered with model as a key, so they keep their
            // identity across recompositions until the model changes.
            ChatComposer(
                chatStateOf(state3).input,
                chatStateOf(state3).target.scene == ImScene.CUSTOMER_SERVICE,
                z,
                session,
                imsSessionState != null && imsSessionState.owned && imsSessionState.status != "closed",
                chatStateOf(state3).composerPanel,
                chatStateOf(state3).mediaBusy,
                remember<(String) -> Unit>(model) { { model.sendEvent(ChatEvent.InputChanged(it)) } },
                remember<() -> Unit>(model) { { model.sendEvent(ChatEvent.Send) } },
                remember<() -> Unit>(model) { { model.sendEvent(ChatEvent.ToggleEmoji) } },
                remember<() -> Unit>(model) { { model.sendEvent(ChatEvent.ToggleMore) } },
                remember<() -> Unit>(model) { { model.sendEvent(ChatEvent.CloseComposerPanel) } },
                remember<(String) -> Unit>(model) { { model.sendEvent(ChatEvent.EmojiSelected(it)) } },
                remember<(BeiXiaoBaoEmoji) -> Unit>(model) { { model.sendEvent(ChatEvent.BeiXiaoBaoEmojiSelected(it)) } },
                remember<() -> Unit>(model) { { model.sendEvent(ChatEvent.PickImage) } },
                remember<() -> Unit>(model) { { model.sendEvent(ChatEvent.PickVideo) } },
                remember<() -> Unit>(model, state, function) {
                    {
                        // Within an IMS session that has a business repository, toggle the in-chat state;
                        // otherwise hand "order" to the caller.
                        if (model.imsSession != null && model.customerBusinessRepository != null) {
                            // This path only ever sets the flag to true. Nothing here sets it back
                            // to false.
                            setBooleanState(state, true)
                        } else {
                            function("order")
                        }
                    }
                }
            )
        }
    }
}
