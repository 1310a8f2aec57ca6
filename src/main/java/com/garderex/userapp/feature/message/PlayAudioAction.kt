/*
 * Click callback that starts playback of a single URL through the shared AudioPlayback player when
 * tapped.
 */
package com.garderex.userapp.feature.message

import androidx.compose.foundation.layout.ColumnScope
import com.garderex.userapp.core.platform.AudioPlayback

private class PlayAudioAction(
    private val column: ColumnScope,
    private val url: String,
) : () -> Unit {
    // Playback failures are swallowed.
    override fun invoke() {
        runCatching { AudioPlayback.play(url) }
    }
}
