/*
 * Plays a live stream from an ordered list of URLs with a Media3 ExoPlayer, moving to the next URL
 * when an attempt errors, ends or times out, and showing a failure overlay with a retry button
 * once the last URL has failed. Each attempt is identified by an "index:url" key, and a fresh
 * player and listener are built for every key. The attempt guard drops callbacks from keys that
 * are no longer active. A non-null timeoutToken starts a delay effect, and clearing or replacing
 * it cancels that delay. Disposal invalidates the key in both guards before releasing the player.
 */
package com.garderex.userapp.ui.live

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.media3.common.MediaItem
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.ui.PlayerView
import com.garderex.userapp.core.platform.PLAYBACK_FIRST_FRAME_TIMEOUT_MS
import com.garderex.userapp.core.platform.PLAYBACK_REBUFFER_TIMEOUT_MS
import com.garderex.userapp.core.platform.PlaybackAttemptGuard
import com.garderex.userapp.core.platform.PlaybackTimeoutGuard
import com.garderex.userapp.core.platform.PlaybackTimeoutPhase
import com.garderex.userapp.core.platform.PlaybackTimeoutToken
import com.garderex.userapp.core.ui.theme.AppShapes
import com.garderex.userapp.core.ui.theme.AppSpacing
import kotlinx.coroutines.delay

@Composable
fun LiveFallbackPlayer(
    playbackUrls: List<String>,
    isPlaying: Boolean = true,
    onPlaybackStateChanged: (Boolean) -> Unit = {},
    onPlaybackExhausted: () -> Unit = {},
    onPlaybackRetry: () -> Unit = {},
    modifier: Modifier = Modifier
) {
    val context = LocalContext.current
    // These states are keyed on playbackUrls, so passing a new list restarts at index 0 with a
    // clean failure and first-frame state.
    val currentIndex = remember(playbackUrls) { mutableStateOf(0) }
    val hasRenderedFirstFrame = remember(playbackUrls) { mutableStateOf(false) }
    val playbackFailed = remember(playbackUrls) { mutableStateOf(false) }
    val timeoutToken = remember(playbackUrls) { mutableStateOf<PlaybackTimeoutToken?>(null) }
    val playbackUrl = playbackUrls.getOrNull(currentIndex.value)
    // For example, urls ["a","b"] at index 1 give "1:b". An empty list gives a null URL and an
    // empty key, so no media is ever set.
    val attemptKey = playbackUrl?.let { "${currentIndex.value}:$it" }.orEmpty()
    // A new player is built for every attempt; the key includes the index, so a repeated URL still gets a fresh one.
    val player = remember(context, playbackUrls, attemptKey) {
        ExoPlayer.Builder(context).build()
    }
    // The guards are keyed only on the list, so they outlive individual attempts and are shared by
    // every attempt's listener and effects.
    val attemptGuard = remember(playbackUrls) { PlaybackAttemptGuard() }
    val timeoutGuard = remember(playbackUrls) { PlaybackTimeoutGuard() }
    // The listener is built once per attempt, so it reads the callbacks through these holders to
    // always call the latest lambdas.
    val playbackStateCallback = rememberUpdatedState(onPlaybackStateChanged)
    val exhaustedCallback = rememberUpdatedState(onPlaybackExhausted)

    // Proceeds only when consumeTerminal returns true for the key. With three URLs, a failure at
    // index 0 moves to index 1, while a failure at index 2 shows the overlay and reports
    // exhaustion. Clearing the token cancels any pending timeout delay.
    val advanceOrFail = { completedAttemptKey: String ->
        if (attemptGuard.consumeTerminal(completedAttemptKey)) {
            if (currentIndex.value < playbackUrls.lastIndex) {
                timeoutGuard.invalidate(completedAttemptKey)
                timeoutToken.value = null
                currentIndex.value += 1
            } else {
                timeoutGuard.invalidate(completedAttemptKey)
                timeoutToken.value = null
                playbackFailed.value = true
                exhaustedCallback.value()
            }
        }
    }

    androidx.compose.runtime.DisposableEffect(player, attemptKey) {
        val listener = object : Player.Listener {
            override fun onIsPlayingChanged(isPlaying: Boolean) {
                // Every callback returns early if its attempt has been superseded, so a late event
                // from an old player cannot move the current index.
                if (!attemptGuard.accepts(attemptKey)) return
                playbackStateCallback.value(isPlaying)
                // The timeout ends only once playback is running and a frame has been shown.
                // Either event may arrive first, so both this callback and the READY branch check
                // for both.
                if (isPlaying && hasRenderedFirstFrame.value) {
                    timeoutGuard.playbackStarted(attemptKey)
                    timeoutToken.value = null
                }
            }

            override fun onRenderedFirstFrame() {
                if (!attemptGuard.accepts(attemptKey)) return
                hasRenderedFirstFrame.value = true
                timeoutGuard.firstFrameRendered(attemptKey)
                timeoutToken.value = null
            }

            override fun onPlaybackStateChanged(playbackState: Int) {
                if (!attemptGuard.accepts(attemptKey)) return
                // Any state other than READY reports not playing, including buffering and ended.
                if (playbackState != Player.STATE_READY) {
                    playbackStateCallback.value(false)
                }
                when (playbackState) {
                    Player.STATE_BUFFERING -> {
                        // The token is replaced only when bufferingStarted returns one, so a null
                        // result leaves the current token as it is.
                        timeoutGuard.bufferingStarted(attemptKey)?.let { timeoutToken.value = it }
                    }
                    Player.STATE_READY -> {
                        if (player.isPlaying && hasRenderedFirstFrame.value) {
                            timeoutGuard.playbackStarted(attemptKey)
                            timeoutToken.value = null
                        }
                    }
                }
                if (playbackState == Player.STATE_ENDED) {
                    advanceOrFail(attemptKey)
                }
            }

            override fun onPlayerError(error: PlaybackException) {
                if (!attemptGuard.accepts(attemptKey)) return
                playbackStateCallback.value(false)
                advanceOrFail(attemptKey)
            }
        }
        player.addListener(listener)
        onDispose {
            // This is read before invalidation so that the final "not playing" callback is sent
            // only for an attempt that was still accepted.
            val wasAccepting = attemptGuard.accepts(attemptKey)
            attemptGuard.invalidate(attemptKey)
            timeoutGuard.invalidate(attemptKey)
            // The token is cleared only if it belongs to this attempt, so a newer attempt's token
            // is left in place.
            if (timeoutToken.value?.attemptKey == attemptKey) timeoutToken.value = null
            if (wasAccepting) playbackStateCallback.value(false)
            player.removeListener(listener)
            // The player is remembered per attempt key and is never reused after this release.
            player.release()
        }
    }

    androidx.compose.runtime.LaunchedEffect(player, attemptKey) {
        val url = playbackUrl
        if (url != null) {
            // The key is activated before prepare, so the new player's first callbacks already
            // pass accepts.
            attemptGuard.activate(attemptKey)
            hasRenderedFirstFrame.value = false
            // A token is started only when playback is requested. Otherwise the guard is paused
            // and the later resume decides when to start one.
            timeoutToken.value = timeoutGuard.activate(attemptKey)
                .takeIf { isPlaying }
            // Keep the timeout paused while playback is not requested.
            if (!isPlaying) timeoutGuard.pause(attemptKey)
            playbackFailed.value = false
            player.setMediaItem(
                MediaItem.Builder()
                    .setUri(url)
                    .setMediaId(attemptKey)
                    .build(),
            )
            player.prepare()
            player.playWhenReady = isPlaying
        }
    }

    // This re-runs whenever isPlaying toggles, keeping playWhenReady and the timeout's paused or
    // running state in step with the request.
    androidx.compose.runtime.LaunchedEffect(player, attemptKey, isPlaying) {
        player.playWhenReady = isPlaying
        if (isPlaying) {
            // Resume the timeout only for the current attempt when none is running.
            if (timeoutToken.value == null && attemptGuard.accepts(attemptKey)) {
                timeoutToken.value = timeoutGuard.resume(attemptKey)
            }
        } else {
            timeoutGuard.pause(attemptKey)
            timeoutToken.value = null
        }
    }

    // Keyed on the token, so a new or cleared token cancels the pending delay. The wait is 15
    // seconds before the first frame and 20 seconds for a rebuffer.
    androidx.compose.runtime.LaunchedEffect(timeoutToken.value, isPlaying) {
        val token = timeoutToken.value ?: return@LaunchedEffect
        if (!isPlaying) return@LaunchedEffect
        delay(
            when (token.phase) {
                PlaybackTimeoutPhase.FIRST_FRAME -> PLAYBACK_FIRST_FRAME_TIMEOUT_MS
                PlaybackTimeoutPhase.REBUFFER -> PLAYBACK_REBUFFER_TIMEOUT_MS
            },
        )
        // The attempt advances only if consumeTimeout accepts this token, so a token that is stale
        // by the end of the delay does nothing.
        if (timeoutGuard.consumeTimeout(token)) advanceOrFail(token.attemptKey)
    }

    Box(modifier = modifier.background(Color.Black)) {
        // update points the existing view at the new player whenever the attempt changes, because
        // the factory runs only once.
        androidx.compose.ui.viewinterop.AndroidView(
            factory = { viewContext ->
                PlayerView(viewContext).apply {
                    useController = false
                    this.player = player
                }
            },
            modifier = Modifier.fillMaxSize(),
            update = { playerView ->
                playerView.player = player
            },
        )
        // The overlay appears only after every URL has failed, and retrying is left to the
        // onPlaybackRetry caller.
        if (playbackFailed.value) {
            Column(
                modifier = Modifier.align(Alignment.Center),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                Text(text = "直播加载失败，请检查网络后重试", color = Color.White)
                Spacer(Modifier.height(AppSpacing.medium))
                Button(
                    onClick = onPlaybackRetry,
                    shape = AppShapes.pill,
                    colors = ButtonDefaults.buttonColors(
                        containerColor = Color(0xFFFFE079),
                        contentColor = Color(0xFF7A4D00),
                    ),
                ) {
                    ComposableSingletonsHlsFallbackPlayer.retryButtonContent(this)
                }
            }
        }
    }
}
