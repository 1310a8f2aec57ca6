/*
 * Compose glue that creates a remembered AliPlayerManager and renders it into a TextureView.
 * rememberAliPlayerManager builds one manager per composition, keeps its room and session ids
 * current, and releases it on leaving composition. AliPlayerView binds the view once, then drives
 * play, pause or resume, and mute from its parameters through effects.
 */
package com.garderex.userapp.ui.live

import android.view.TextureView

import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.viewinterop.AndroidView

import com.garderex.userapp.feature.live.LiveRoomPrewarmBackoff
import com.garderex.userapp.service.live.AliPlayerManager
import com.garderex.userapp.service.live.LivePlayerController

@Composable
internal fun rememberAliPlayerManager(
    roomId: Long = 0L,
    sessionId: Long = 0L,
    prewarmBackoff: LiveRoomPrewarmBackoff? = null,
): AliPlayerManager {
    val context = LocalContext.current
    // Built once, so later roomId, sessionId or prewarmBackoff changes never rebuild it; the
    // SideEffect below keeps the ids in sync.
    val controller = remember {
        AliPlayerManager(
            context = context.applicationContext,
            prewarmBackoff = prewarmBackoff ?: LiveRoomPrewarmBackoff(),
        ).apply {
            this.roomId = roomId
            this.sessionId = sessionId
        }
    }
    SideEffect {
        controller.roomId = roomId
        controller.sessionId = sessionId
    }
    DisposableEffect(Unit) {
        onDispose { controller.release() }
    }
    return controller
}

@Composable
fun AliPlayerView(
    manager: LivePlayerController,
    playbackUrls: List<String>,
    playbackRevision: Long = 0L,
    isPlaying: Boolean = true,
    isMuted: Boolean = false,
    playbackFrameIdentity: Any? = null,
    modifier: Modifier = Modifier,
) {
    AndroidView(
        factory = { ctx ->
            TextureView(ctx).also { textureView ->
                manager.bind(textureView)
            }
        },
        modifier = modifier,
    )

    SideEffect {
        manager.setMuted(isMuted)
    }

    // Restarts playback when the URLs, revision or frame identity change, so bumping
    // playbackRevision replays identical URLs; empty lists are skipped.
    LaunchedEffect(manager, playbackUrls, playbackRevision, playbackFrameIdentity) {
        if (playbackUrls.isNotEmpty()) {
            (manager as? AliPlayerManager)?.playbackFrameIdentity = playbackFrameIdentity
            manager.play(playbackUrls, playWhenReady = isPlaying)
        }
    }

    // Kept separate so toggling isPlaying pauses or resumes without restarting the stream.
    LaunchedEffect(manager, isPlaying) {
        if (isPlaying) {
            manager.resume()
        } else {
            manager.pause()
        }
    }

    // Like rememberAliPlayerManager's onDispose, this calls release, so release runs whenever
    // either leaves composition.
    DisposableEffect(manager) {
        onDispose {
            manager.release()
        }
    }
}
