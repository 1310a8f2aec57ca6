/*
 * Renders the bottom bar of a private chat, with a text input, emoji and "more" toggles, a send
 * button, and an optional voice-recording mode, plus an auxiliary area beneath it for the emoji or
 * "more" panel. It coordinates three things that compete for the same screen space: the soft
 * keyboard, the open ChatComposerPanel, and the voice session's live state. The keyboard's
 * measured height is cached so the emoji panel can reuse it. When switching from a panel back to
 * the keyboard, a coroutine waits until the keyboard reports a positive height before closing the
 * panel. Two layouts exist: a compact one selected by referenceStyle, and a default one that also
 * shows recording banners, notices and retry prompts.
 */
package com.garderex.userapp.feature.message

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.ime
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.unit.dp
import com.garderex.userapp.core.ui.emoji.BeiXiaoBaoEmoji
import com.garderex.userapp.core.ui.theme.AppBorders
import com.garderex.userapp.core.ui.theme.AppColors
import com.garderex.userapp.core.ui.theme.AppShapes
import com.garderex.userapp.core.ui.theme.AppSizes
import com.garderex.userapp.core.ui.theme.AppSpacing
import com.garderex.userapp.core.ui.theme.AppTypography
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import org.jetbrains.compose.resources.painterResource
import userapp.shared.generated.resources.Res
import userapp.shared.generated.resources.emoji
import userapp.shared.generated.resources.figma_group_chat_plus_vector
import userapp.shared.generated.resources.jianpan

/**
 * Private aliases for theme colors, used by both composer layouts so their text, hint, accent and
 * divider colors come from one place.
 */
private val ChatTextDark = AppColors.textBody

private val ChatTextHint = AppColors.textHint

private val ChatGold = AppColors.actionGold

private val ChatDivider = AppColors.divider

/**
 * Stateless with respect to the message text: value comes in and edits go out through
 * onValueChange, and the open panel is owned by the caller, which changes it through
 * onToggleEmoji, onToggleMore and onClosePanel. The local state covers only focus, keyboard height
 * caching, voice mode and the pending panel-closing job. referenceStyle picks the compact layout
 * and returns early; otherwise the default layout is used and customerStyle is forwarded to the
 * auxiliary area.
 */
@Composable
private fun ChatComposer(
    value: String,
    customerStyle: Boolean,
    referenceStyle: Boolean,
    voiceSession: VoiceRecordingSession?,
    voiceEnabled: Boolean,
    panel: ChatComposerPanel,
    mediaBusy: Boolean,
    onValueChange: (String) -> Unit,
    onSend: () -> Unit,
    onToggleEmoji: () -> Unit,
    onToggleMore: () -> Unit,
    onClosePanel: () -> Unit,
    onEmoji: (String) -> Unit,
    onBeiXiaoBaoEmoji: (BeiXiaoBaoEmoji) -> Unit,
    onPickImage: () -> Unit,
    onPickVideo: () -> Unit,
    onOpenOrders: () -> Unit,
) {
    val focusManager = LocalFocusManager.current
    val keyboardController = LocalSoftwareKeyboardController.current
    val density = LocalDensity.current
    val imeInsets = WindowInsets.ime
    val navigationBarInsets = WindowInsets.navigationBars
    val inputFocusRequester = remember { FocusRequester() }
    // Keyed on voiceSession, so voice mode drops back to false whenever a different session
    // object, or null, is passed in.
    var voiceMode by remember(voiceSession) { mutableStateOf(false) }
    // One-shot request flag: the effect below only acts when it is true, and it resets it after
    // acting.
    var requestTextFocus by remember { mutableStateOf(false) }
    // Runs when either key changes. Focus is requested and the keyboard is shown only while not in
    // voice mode, because the text field is not composed in voice mode, so its FocusRequester
    // would have nothing to focus.
    LaunchedEffect(voiceMode, requestTextFocus) {
        if (!voiceMode && requestTextFocus) {
            inputFocusRequester.requestFocus()
            keyboardController?.show()
            // Clearing the flag makes the focus request fire once, rather than every time
            // voiceMode toggles.
            requestTextFocus = false
        }
    }
    // Null when there is no session. collectAsState recomposes the composer on every state
    // emission, so the banner, countdown and notice below stay current.
    val latestVoiceState = voiceSession?.state?.collectAsState()
    val voiceState = latestVoiceState?.value
    // True while a recording is preparing, running or being sent. A null voiceState gives a null
    // phase, which is not in the set, so there is no session counts as not listening. The emoji
    // and "more" buttons ignore taps while this is true.
    val keepListeningState = voiceState?.phase in setOf(
        VoiceInputPhase.PREPARING,
        VoiceInputPhase.RECORDING,
        VoiceInputPhase.SENDING,
    )
    // Runs on the first composition and again whenever voiceEnabled changes. When voice is turned
    // off, any running session is interrupted and the input returns to text mode so the text field
    // comes back.
    LaunchedEffect(voiceEnabled) {
        if (!voiceEnabled) {
            voiceSession?.interrupt()
            voiceMode = false
        }
    }
    val coroutineScope = rememberCoroutineScope()
    // Holds the coroutine that waits for the keyboard before closing a panel. Every path that
    // starts a new wait cancels the old one first, so two waits never race to call onClosePanel.
    var keyboardPanelJob by remember { mutableStateOf<Job?>(null) }
    var inputFocused by remember { mutableStateOf(false) }
    // Zero means no keyboard height has been captured yet; emojiPanelHeightPx then falls back to a
    // fixed height.
    var lastKeyboardContentHeightPx by remember { mutableStateOf(0) }
    val currentKeyboardContentHeightPx = keyboardContentHeightPx(
        imeBottomPx = imeInsets.getBottom(density),
        navigationBarBottomPx = navigationBarInsets.getBottom(density),
    )
    // Once the keyboard has settled, remember its height so the emoji panel can match it.
    LaunchedEffect(currentKeyboardContentHeightPx, inputFocused, panel) {
        // Only measures while the input is focused and no panel is open, so the reading is a pure
        // keyboard height and not one taken mid-transition.
        if (!inputFocused || panel != ChatComposerPanel.NONE || currentKeyboardContentHeightPx <= 0) return@LaunchedEffect
        // Any change to a key restarts this effect and cancels the pending delay. The height is
        // therefore stored only after it has stayed unchanged for 120 ms, which skips the
        // intermediate values reported while the keyboard animates.
        delay(120)
        // Reads the insets again after the delay instead of reusing the key, because the IME inset
        // may have moved during the wait.
        val stableKeyboardContentHeightPx = keyboardContentHeightPx(
            imeBottomPx = imeInsets.getBottom(density),
            navigationBarBottomPx = navigationBarInsets.getBottom(density),
        )
        if (stableKeyboardContentHeightPx > 0) {
            lastKeyboardContentHeightPx = stableKeyboardContentHeightPx
        }
    }
    // Shared by both layouts. When the emoji panel is open it switches back to the keyboard;
    // otherwise it hides the keyboard and asks the caller to toggle the emoji panel.
    val toggleEmojiPanel: () -> Unit = {
        keyboardPanelJob?.cancel()
        if (panel == ChatComposerPanel.EMOJI) {
            inputFocusRequester.requestFocus()
            keyboardController?.show()
            // Close the panel only once the keyboard has taken its place.
            keyboardPanelJob = coroutineScope.launch {
                // snapshotFlow re-evaluates whenever the inset state it reads changes, and first
                // suspends until the keyboard height becomes positive. That height is also cached
                // for the next time the emoji panel opens.
                lastKeyboardContentHeightPx = snapshotFlow {
                    keyboardContentHeightPx(
                        imeBottomPx = imeInsets.getBottom(density),
                        navigationBarBottomPx = navigationBarInsets.getBottom(density),
                    )
                }.first { it > 0 }
                onClosePanel()
            }
        } else {
            // Records the keyboard height just before hiding it, so the emoji panel that replaces
            // it opens at the same height.
            if (currentKeyboardContentHeightPx > 0) {
                lastKeyboardContentHeightPx = currentKeyboardContentHeightPx
            }
            // Focus is cleared before hiding the keyboard; otherwise a focused field could bring
            // the keyboard back over the panel.
            focusManager.clearFocus()
            keyboardController?.hide()
            onToggleEmoji()
        }
    }
    // The emoji panel matches the last measured keyboard height, or 196 dp if none is known. For
    // example, at a density of 2.75 with no height cached, the panel is 196 × 2.75 = 539 px tall.
    val emojiPanelHeightPx = lastKeyboardContentHeightPx.takeIf { it > 0 } ?: with(density) { 196.dp.roundToPx() }
    // How much height the open panel needs below the input row. The "more" panel has a fixed 132
    // dp, and no panel needs nothing.
    val auxiliaryContentHeightPx = when (panel) {
        ChatComposerPanel.EMOJI -> emojiPanelHeightPx
        ChatComposerPanel.MORE -> with(density) { 132.dp.roundToPx() }
        ChatComposerPanel.NONE -> 0
    }
    // Combines the live keyboard height with the panel height through
    // composerReservedAreaHeightPx, and converts the result to dp for the auxiliary area.
    val occludedHeight = with(density) {
        composerReservedAreaHeightPx(currentKeyboardContentHeightPx, auxiliaryContentHeightPx).toDp()
    }
    val emojiPanelHeight = with(density) { emojiPanelHeightPx.toDp() }
    // Cancels any pending keyboard-wait job when the composer leaves composition, so onClosePanel
    // is not called for a composer that no longer exists.
    DisposableEffect(Unit) {
        onDispose {
            keyboardPanelJob?.cancel()
        }
    }
    // Compact layout: a single-line input with always-visible "more" and send controls. It has no
    // voice UI, and it returns before the default layout is built.
    if (referenceStyle) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .background(AppColors.surface)
                .testTag("chat_composer"),
        ) {
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .heightIn(min = 56.dp),
            ) {
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .heightIn(min = 56.dp)
                        .padding(horizontal = AppSpacing.large, vertical = AppSpacing.small),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(AppSpacing.small),
                ) {
                    // Clearing focus here dismisses the text field's focus before the "more" panel
                    // is toggled. Unlike the default layout, this path does not also call
                    // keyboardController.hide.
                    Box(
                        modifier = Modifier
                            .size(36.dp)
                            .background(AppColors.surfaceMuted, AppShapes.circle)
                            .testTag("chat_add")
                            .noRippleClickable {
                                focusManager.clearFocus()
                                onToggleMore()
                            },
                        contentAlignment = Alignment.Center,
                    ) {
                        Image(
                            painter = painterResource(Res.drawable.figma_group_chat_plus_vector),
                            contentDescription = "更多",
                            modifier = Modifier.size(20.dp),
                        )
                    }
                    BasicTextField(
                        value = value,
                        onValueChange = onValueChange,
                        modifier = Modifier
                            .weight(1f)
                            .heightIn(min = 36.dp)
                            .clip(AppShapes.pill)
                            .background(AppColors.surfaceMuted)
                            .focusRequester(inputFocusRequester)
                            .chatKeyboardFocus()
                            .testTag("chat_input")
                            .onFocusChanged { focusState ->
                                inputFocused = focusState.isFocused
                                // Tapping the input while a panel is open starts the
                                // keyboard-first wait. The panel keeps its space until the
                                // keyboard reports a positive height, which also refreshes the
                                // cached height.
                                if (focusState.isFocused && panel != ChatComposerPanel.NONE) {
                                    keyboardPanelJob?.cancel()
                                    // Close the panel only once the keyboard has taken its place.
                                    keyboardPanelJob = coroutineScope.launch {
                                        lastKeyboardContentHeightPx = snapshotFlow {
                                            keyboardContentHeightPx(
                                                imeBottomPx = imeInsets.getBottom(density),
                                                navigationBarBottomPx = navigationBarInsets.getBottom(density),
                                            )
                                        }.first { it > 0 }
                                        onClosePanel()
                                    }
                                }
                            }
                            .padding(horizontal = AppSpacing.large, vertical = AppSpacing.small),
                        textStyle = AppTypography.body.copy(
                            color = ChatTextDark,
                            lineHeight = AppTypography.proportionalLineHeight,
                        ),
                        keyboardOptions = KeyboardOptions(imeAction = ImeAction.Send),
                        keyboardActions = KeyboardActions(
                            onSend = { if (value.isNotBlank()) onSend() },
                        ),
                        singleLine = true,
                        cursorBrush = SolidColor(ChatGold),
                        decorationBox = { inner ->
                            Box {
                                // The placeholder is drawn only while the value is empty. It is
                                // placed before inner() so the text field layer sits on top of it.
                                if (value.isEmpty()) {
                                    Text(
                                        text = "输入消息...",
                                        color = AppColors.textDisabled,
                                        lineHeight = AppTypography.body.lineHeight,
                                        style = AppTypography.body,
                                    )
                                }
                                inner()
                            }
                        },
                    )
                    // The icon and its description switch to the keyboard image while the emoji
                    // panel is open, since a tap there returns to the keyboard.
                    ComposerIcon(
                        if (panel == ChatComposerPanel.EMOJI) Res.drawable.jianpan else Res.drawable.emoji,
                        if (panel == ChatComposerPanel.EMOJI) "切换键盘" else "表情",
                        Modifier.testTag("chat_emoji"),
                        onClick = toggleEmojiPanel,
                    )
                    // The send button is always shown in this layout, but the clickable is
                    // disabled while the text is blank, and no ripple indication is drawn.
                    Box(
                        modifier = Modifier
                            .width(56.dp)
                            .heightIn(min = 36.dp)
                            .background(ChatGold, AppShapes.pill)
                            .testTag("chat_send")
                            .clickable(
                                interactionSource = remember { MutableInteractionSource() },
                                indication = null,
                                enabled = value.isNotBlank(),
                                onClick = onSend,
                            ),
                        contentAlignment = Alignment.Center,
                    ) {
                        Text(text = "发送", color = ChatTextDark, style = AppTypography.button)
                    }
                }
                // Drawn after the row inside the same Box and aligned to TopCenter, so the divider
                // overlays the top edge of the row.
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(AppBorders.divider)
                        .background(ChatDivider)
                        .align(Alignment.TopCenter),
                )
            }
            // The compact layout always passes false for the style flag, whatever customerStyle
            // was given.
            ComposerAuxiliaryArea(
                panel,
                occludedHeight,
                emojiPanelHeight,
                mediaBusy,
                false,
                onEmoji,
                onBeiXiaoBaoEmoji,
                onPickImage,
                onPickVideo,
                onOpenOrders,
            )
        }
        // The early return keeps the default layout from also being emitted below.
        return
    }
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .background(AppColors.surface)
            .testTag("chat_composer"),
    ) {
        Box(modifier = Modifier.fillMaxWidth().height(AppBorders.divider).background(ChatDivider))
        // The recording banner appears only in the RECORDING phase. Its background turns to the
        // error color while cancelOnRelease is set, signalling that releasing now will discard the
        // recording.
        if (voiceState?.phase == VoiceInputPhase.RECORDING) {
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = AppSpacing.pageHorizontal, vertical = AppSpacing.small)
                    .background(
                        if (voiceState.cancelOnRelease) {
                            AppColors.error
                        } else {
                            AppColors.surfaceMuted
                        },
                        AppShapes.largeCard,
                    )
                    .padding(AppSpacing.medium),
                horizontalAlignment = Alignment.CenterHorizontally,
                verticalArrangement = Arrangement.spacedBy(AppSpacing.tiny),
            ) {
                Text(
                    text = if (voiceState.cancelOnRelease) {
                        "松开手指，取消发送"
                    } else {
                        "正在录音 · ${voiceState.elapsedSeconds} 秒"
                    },
                    color = if (voiceState.cancelOnRelease) {
                        AppColors.surface
                    } else {
                        ChatTextDark
                    },
                    style = AppTypography.body,
                )
                Text(
                    text = when {
                        voiceState.cancelOnRelease -> "滑回输入栏继续录音"
                        // From 50 seconds onward the hint shows a countdown to the 60-second
                        // limit. For example, at elapsedSeconds = 53 it shows 60 − 53 = 7 seconds
                        // left.
                        voiceState.elapsedSeconds >= 50 ->
                            "还可录制 ${60 - voiceState.elapsedSeconds} 秒，满 60 秒自动发送"
                        else -> "松开发送，上滑取消"
                    },
                    color = if (voiceState.cancelOnRelease) {
                        AppColors.surface
                    } else {
                        AppColors.textSecondary
                    },
                    style = AppTypography.hint,
                )
            }
        }
        // Any notice from the session gets its own row. An inline retry action is added only in
        // the RETRY phase when a session exists.
        voiceState?.notice?.let { notice ->
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = AppSpacing.pageHorizontal, vertical = AppSpacing.small),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(AppSpacing.small),
            ) {
                Text(
                    text = notice,
                    modifier = Modifier.weight(1f),
                    color = AppColors.textSecondary,
                    style = AppTypography.hint,
                )
                if (voiceState.phase == VoiceInputPhase.RETRY && voiceSession != null) {
                    Text(
                        text = "重试",
                        modifier = Modifier
                            .heightIn(min = AppSizes.buttonMinHeight)
                            .clickable { voiceSession.retry() }
                            .padding(horizontal = AppSpacing.small, vertical = AppSpacing.small),
                        color = AppColors.textGold,
                        style = AppTypography.compactAction,
                    )
                }
            }
        }
        // Covers RETRY with no notice text. Together with the notice row above, this keeps exactly
        // one retry control visible in the RETRY phase.
        if (voiceState?.phase == VoiceInputPhase.RETRY && voiceState.notice == null && voiceSession != null) {
            Text(
                text = "上次语音发送未确认，点击重试",
                modifier = Modifier
                    .fillMaxWidth()
                    .clickable { voiceSession.retry() }
                    .padding(AppSpacing.medium),
                color = AppColors.textGold,
                style = AppTypography.hint,
            )
        }
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .heightIn(min = 56.dp)
                .padding(horizontal = AppSpacing.pageHorizontal, vertical = AppSpacing.small),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(AppSpacing.small),
        ) {
            // The voice composer replaces the text field only when voice mode is on, a session
            // exists and voice is enabled. If any of these fails, the text field is shown.
            if (voiceMode && voiceSession != null && voiceEnabled) {
                ImsVoiceComposer(
                    voiceSession,
                    Modifier.weight(1f),
                )
            } else {
                // Multi-line, up to four lines, unlike the compact layout's single-line field.
                // Sending through the IME action is still guarded against blank text.
                BasicTextField(
                    value = value,
                    onValueChange = onValueChange,
                    textStyle = AppTypography.body.copy(color = ChatTextDark),
                    maxLines = 4,
                    keyboardOptions = KeyboardOptions(imeAction = ImeAction.Send),
                    keyboardActions = KeyboardActions(
                        onSend = { if (value.isNotBlank()) onSend() },
                    ),
                    modifier = Modifier
                        .weight(1f)
                        .heightIn(min = AppSizes.inputMinHeight)
                        .clip(AppShapes.input)
                        .background(AppColors.surfaceMuted)
                        .focusRequester(inputFocusRequester)
                        .chatKeyboardFocus()
                        .testTag("chat_input")
                        .onFocusChanged { focusState ->
                            inputFocused = focusState.isFocused
                            // Same keyboard-first panel closing as the compact layout: focusing
                            // the field while a panel is open waits for a positive keyboard height
                            // before calling onClosePanel.
                            if (focusState.isFocused && panel != ChatComposerPanel.NONE) {
                                keyboardPanelJob?.cancel()
                                // Close the panel only once the keyboard has taken its place.
                                keyboardPanelJob = coroutineScope.launch {
                                    lastKeyboardContentHeightPx = snapshotFlow {
                                        keyboardContentHeightPx(
                                            imeBottomPx = imeInsets.getBottom(density),
                                            navigationBarBottomPx = navigationBarInsets.getBottom(density),
                                        )
                                    }.first { it > 0 }
                                    onClosePanel()
                                }
                            }
                        }
                        .padding(horizontal = AppSpacing.medium, vertical = AppSpacing.small),
                    cursorBrush = SolidColor(ChatGold),
                    decorationBox = { inner ->
                        Box {
                            if (value.isEmpty()) {
                                Text(
                                    text = "输入消息…",
                                    color = ChatTextHint,
                                    style = AppTypography.body,
                                )
                            }
                            inner()
                        }
                    },
                )
            }
            ComposerIcon(
                if (panel == ChatComposerPanel.EMOJI) Res.drawable.jianpan else Res.drawable.emoji,
                if (panel == ChatComposerPanel.EMOJI) "切换键盘" else "表情",
                Modifier.testTag("chat_emoji"),
                AppSizes.buttonMinHeight,
            ) {
                // Taps are ignored while a recording is preparing, running or sending. Otherwise
                // the composer leaves voice mode so the text field exists before the shared emoji
                // toggle runs.
                if (!keepListeningState) {
                    voiceMode = false
                    toggleEmojiPanel()
                }
            }
            // The send button and the "more" button share one slot. Send appears only in text mode
            // with non-blank text, so clearing the text brings "more" back.
            if (!voiceMode && value.isNotBlank()) {
                Box(
                    modifier = Modifier
                        .widthIn(min = 56.dp)
                        .heightIn(min = AppSizes.buttonMinHeight)
                        .clip(AppShapes.pill)
                        .background(ChatGold)
                        .testTag("chat_send")
                        .clickable(onClick = onSend)
                        .padding(horizontal = AppSpacing.medium, vertical = AppSpacing.small),
                    contentAlignment = Alignment.Center,
                ) {
                    Text(text = "发送", color = ChatTextDark, style = AppTypography.button)
                }
            } else {
                ComposerIcon(
                    Res.drawable.figma_group_chat_plus_vector,
                    "更多",
                    Modifier.testTag("chat_add"),
                    AppSizes.buttonMinHeight,
                ) {
                    // Blocked during active voice phases like the emoji button. Focus is cleared
                    // and the keyboard hidden before toggling, so the "more" panel does not have
                    // to share space with the keyboard.
                    if (!keepListeningState) {
                        voiceMode = false
                        focusManager.clearFocus()
                        keyboardController?.hide()
                        onToggleMore()
                    }
                }
            }
        }
        // The default layout forwards customerStyle, along with the shared occluded and emoji
        // heights, to the auxiliary area under the input row.
        ComposerAuxiliaryArea(
            panel,
            occludedHeight,
            emojiPanelHeight,
            mediaBusy,
            customerStyle,
            onEmoji,
            onBeiXiaoBaoEmoji,
            onPickImage,
            onPickVideo,
            onOpenOrders,
        )
    }
}
