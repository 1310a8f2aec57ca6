/*
 * Plays a voice message by URL and reports any failure through the shared toast state.
 */
package com.garderex.userapp.feature.message

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.MutableState
import com.garderex.userapp.core.platform.AudioPlayback

private class AudioPlaybackFailureToast(
    private val columnScope: ColumnScope,
    private val toastState: MutableState<String?>,
) : (String) -> Unit {
    override fun invoke(url: String) {
        // Any exception from play is caught and discarded, so the caller never sees it and only
        // the toast text changes.
        runCatching {
            AudioPlayback.play(url)
        }.onFailure {
            toastState.value = "语音播放失败"
        }
    }
}
