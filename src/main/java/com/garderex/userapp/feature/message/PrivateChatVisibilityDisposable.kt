/*
 * Runs when the private chat screen leaves composition.
 */
package com.garderex.userapp.feature.message

import androidx.compose.runtime.DisposableEffectResult
import com.garderex.userapp.core.platform.AudioPlayback

private class PrivateChatVisibilityDisposable(
    private val viewModel: ChatViewModel,
) : DisposableEffectResult {
    override fun dispose() {
        // It tells the view model the screen is hidden, then stops any voice playback.
        viewModel.sendEvent(ChatEvent.ScreenVisibilityChanged(false))
        AudioPlayback.stop()
    }
}
