/*
 * Keeps the chat composer's emoji and "more" panels in step with the soft keyboard and works out
 * how much bottom space the composer reserves. When typing resumes, a coroutine samples the
 * keyboard height frame by frame until it stops changing. It stores that height and only then
 * closes the panel, so the area under the input does not collapse before the keyboard fills it.
 * Opening the emoji panel saves the current keyboard height and hides the keyboard. One Job, held
 * in a MutableState, is shared by all these paths, and each new request cancels the one before it.
 * ComposerAuxiliaryArea animates its height toward a target and cross-fades the two panels.
 */
package com.garderex.userapp.feature.message

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.animateDpAsState
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.exclude
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.ime
import androidx.compose.foundation.layout.union
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.FocusState
import androidx.compose.ui.platform.SoftwareKeyboardController
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.Dp
import com.garderex.userapp.core.ui.emoji.BeiXiaoBaoEmoji
import com.garderex.userapp.core.ui.emoji.EmojiPanel
import com.garderex.userapp.core.ui.emoji.EmojiPanelDefaults
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull

/**
 * Cancels any earlier wait first, so only one job can close the panel. If the keyboard height
 * never settles within 1.5 s, the timeout returns null: the panel stays open and the saved height
 * is not changed.
 */
private fun closePanelWhenKeyboardAppears(
    scope: CoroutineScope,
    state: MutableState<Job?>,
    onClosePanel: () -> Unit,
    imeInsets: WindowInsets,
    density: Density,
    navigationBarInsets: WindowInsets,
    lastKeyboardContentHeightPx: MutableState<Int>,
) {
    state.value?.cancel()
    state.value = scope.launch {
        val settledHeight = withTimeoutOrNull(1_500L) {
            measureSettledHeight(imeInsets, density, navigationBarInsets)
        }
        if (settledHeight != null) {
            lastKeyboardContentHeightPx.value = settledHeight
            onClosePanel()
        }
    }
}

// Waits until the keyboard content height is positive and unchanged between two frames.
private suspend fun measureSettledHeight(
    imeInsets: WindowInsets,
    density: Density,
    navigationBarInsets: WindowInsets,
): Int {
    // Starting at -1 means the first sample can never match. For heights 0, 310, 340, 340 the loop
    // returns 340 on the fourth frame. Repeated zeros never return, so the loop ends only when the
    // job is cancelled or times out.
    var previous = -1
    while (true) {
        // withFrameNanos suspends until the next frame, so the loop takes exactly one sample per
        // frame.
        val height = withFrameNanos { keyboardContentHeightPx(imeInsets, density, navigationBarInsets) }
        if (height > 0 && height == previous) return height
        previous = height
    }
}

// Emoji button: switches back to the keyboard when the emoji panel is open, otherwise opens the panel.
private fun toggleEmojiPanel(
    panel: ChatComposerPanel,
    focusRequester: FocusRequester,
    keyboardController: SoftwareKeyboardController?,
    currentKeyboardContentHeightPx: Int,
    onOpenEmojiPanel: () -> Unit,
    focusManager: FocusManager,
    scope: CoroutineScope,
    panelJobState: MutableState<Job?>,
    onClosePanel: () -> Unit,
    imeInsets: WindowInsets,
    density: Density,
    navigationBarInsets: WindowInsets,
    lastKeyboardContentHeightPx: MutableState<Int>,
) {
    if (panel == ChatComposerPanel.EMOJI) {
        // Focus and show come before the wait, so the emoji panel stays visible while the keyboard
        // animates in, and the panel is closed only once its height is known.
        focusRequester.requestFocus()
        keyboardController?.show()
        closePanelWhenKeyboardAppears(
            scope,
            panelJobState,
            onClosePanel,
            imeInsets,
            density,
            navigationBarInsets,
            lastKeyboardContentHeightPx,
        )
    } else {
        // Cancels a pending close so it cannot shut the panel that is about to open.
        panelJobState.value?.cancel()
        // Only a positive height overwrites the saved value. Opening the panel while the keyboard
        // is already hidden keeps the earlier height.
        if (currentKeyboardContentHeightPx > 0) {
            lastKeyboardContentHeightPx.value = currentKeyboardContentHeightPx
        }
        onOpenEmojiPanel()
        // Clearing focus makes the focus handler run with isFocused false, which only updates the
        // focus flag.
        focusManager.clearFocus(true)
        keyboardController?.hide()
    }
}

// Input focus change: the open auxiliary panel gives way to the keyboard.
private fun handleComposerFocusChanged(
    panel: ChatComposerPanel,
    onClosePanel: () -> Unit,
    inputFocusedState: MutableState<Boolean>,
    panelJobState: MutableState<Job?>,
    scope: CoroutineScope,
    imeInsets: WindowInsets,
    density: Density,
    navigationBarInsets: WindowInsets,
    lastKeyboardContentHeightPx: MutableState<Int>,
    focusState: FocusState,
) {
    inputFocusedState.value = focusState.isFocused
    // Losing focus only records the flag and leaves the panel alone.
    if (focusState.isFocused) {
        when (panel) {
            ChatComposerPanel.EMOJI -> closePanelWhenKeyboardAppears(
                scope,
                panelJobState,
                onClosePanel,
                imeInsets,
                density,
                navigationBarInsets,
                lastKeyboardContentHeightPx,
            )
            // The "more" panel closes at once, without waiting for the keyboard height.
            ChatComposerPanel.MORE -> onClosePanel()
            // With no panel open, any pending close from an earlier request is dropped.
            ChatComposerPanel.NONE -> panelJobState.value?.cancel()
        }
    }
}

private fun resetStateAndRun(
    busy: Boolean,
    action: () -> Unit,
    state: MutableState<Boolean>,
) {
    // While busy nothing happens. Otherwise the flag is cleared before the action runs.
    if (!busy) {
        state.value = false
        action()
    }
}

private fun resetStateHideKeyboardAndRun(
    busy: Boolean,
    focusManager: FocusManager,
    keyboardController: SoftwareKeyboardController?,
    action: () -> Unit,
    state: MutableState<Boolean>,
) {
    if (!busy) {
        state.value = false
        // Focus is cleared and the keyboard hidden before the action, so the action runs with no
        // keyboard showing.
        focusManager.clearFocus(true)
        keyboardController?.hide()
        action()
    }
}

@Composable
private fun ComposerAuxiliaryArea(
    panel: ChatComposerPanel,
    targetHeight: Dp,
    emojiPanelHeight: Dp,
    mediaBusy: Boolean,
    showOrders: Boolean,
    onEmoji: (String) -> Unit,
    onBeiXiaoBaoEmoji: (BeiXiaoBaoEmoji) -> Unit,
    onPickImage: () -> Unit,
    onPickVideo: () -> Unit,
    onOpenOrders: () -> Unit,
) {
    // Takes 200 ms to reach a new target. clipToBounds below crops the panel content while the box
    // grows or shrinks.
    val animatedHeight by animateDpAsState(
        targetValue = targetHeight,
        animationSpec = tween(durationMillis = 200, easing = FastOutSlowInEasing),
        label = "chat-composer-panel-height",
    )
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .height(animatedHeight)
            .clipToBounds(),
        contentAlignment = Alignment.TopStart,
    ) {
        AnimatedVisibility(
            visible = panel == ChatComposerPanel.EMOJI,
            enter = fadeIn(tween(durationMillis = 140)),
            exit = fadeOut(tween(durationMillis = 140)),
        ) {
            // The panel keeps its fixed height apart from the animated box. It is aligned to the
            // top and revealed by the clip as the box opens.
            EmojiPanel(
                EmojiPanelDefaults.Chat,
                onEmoji,
                Modifier
                    .fillMaxWidth()
                    .height(emojiPanelHeight)
                    .testTag("chat_emoji_panel"),
                onBeiXiaoBaoEmoji,
            )
        }
        AnimatedVisibility(
            visible = panel == ChatComposerPanel.MORE,
            enter = fadeIn(tween(durationMillis = 140)),
            exit = fadeOut(tween(durationMillis = 140)),
        ) {
            MoreMessagePanel(mediaBusy, showOrders, onPickImage, onPickVideo, onOpenOrders)
        }
    }
}

private fun keyboardContentHeightPx(
    imeInsets: WindowInsets,
    density: Density,
    navigationBarInsets: WindowInsets,
): Int = with(density) {
    // Counts only the part of the keyboard above the navigation bar, floored at zero. An IME inset
    // of 900 px with a 48 px navigation bar gives 852. A hidden keyboard gives max(0, -48) = 0.
    maxOf(0, imeInsets.getBottom(this) - navigationBarInsets.getBottom(this))
}

internal fun chatComposerFloatingBottomInsets(
    fallbackHeight: Dp,
    isKeyboardVisible: Boolean,
    keyboardTopInsetPx: Int,
    overlayBottomInsetPx: Int,
): WindowInsets {
    val overlayBottomInset = WindowInsets(bottom = overlayBottomInsetPx)
    return if (isKeyboardVisible) {
        // union keeps the larger bottom value and exclude subtracts, floored at zero. An overlay
        // of 120, an IME of 900 and a keyboardTopInsetPx of 48 give 852.
        overlayBottomInset.union(WindowInsets.ime).exclude(WindowInsets(bottom = keyboardTopInsetPx))
    } else {
        // Without a keyboard, the inset is the larger of the overlay inset and fallbackHeight.
        overlayBottomInset.union(WindowInsets(bottom = fallbackHeight))
    }
}
