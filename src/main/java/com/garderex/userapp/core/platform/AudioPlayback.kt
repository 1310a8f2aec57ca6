/*
 * One shared player for voice messages: play stops whatever is playing and streams the new URL
 * with MediaPlayer; the player is released when it completes, fails or is stopped. A URL that
 * can't be set as the source throws to the caller.
 */
package com.garderex.userapp.core.platform

import android.media.AudioAttributes
import android.media.MediaPlayer

object AudioPlayback {
    private var player: MediaPlayer? = null

    fun play(url: String) {
        stop()
        val next = MediaPlayer()
        player = next
        try {
            next.setAudioAttributes(
                AudioAttributes.Builder().setContentType(AudioAttributes.CONTENT_TYPE_SPEECH).build(),
            )
            next.setDataSource(url)
            next.setOnPreparedListener { it.start() }
            next.setOnCompletionListener { release(it) }
            next.setOnErrorListener { mp, _, _ -> release(mp); true }
            next.prepareAsync()
        } catch (error: Exception) {
            release(next)
            throw error
        }
    }

    fun stop() {
        player?.let { current ->
            runCatching { current.stop() }
            release(current)
        }
    }

    private fun release(mp: MediaPlayer) {
        if (player === mp) player = null
        mp.release()
    }
}
