/*
 * DisposableEffect result that stops the shared player once the effect leaves composition or
 * restarts.
 */
package com.garderex.userapp.feature.message

import androidx.compose.runtime.DisposableEffectResult
import com.garderex.userapp.core.platform.AudioPlayback

class StopAudioOnDispose : DisposableEffectResult {
    override fun dispose(): Unit = { AudioPlayback.stop() }.let { it() }
}
