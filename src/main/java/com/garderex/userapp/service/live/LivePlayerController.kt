/*
 * Contract for a live player: bind a TextureView, play URLs, pause, resume, mute, release.
 */
package com.garderex.userapp.service.live

import android.view.TextureView

interface LivePlayerController {
    fun bind(textureView: TextureView)
    fun play(playbackUrls: List<String>, playWhenReady: Boolean = true)
    fun pause()
    fun resume()
    fun release()
    fun setMuted(muted: Boolean)
}
