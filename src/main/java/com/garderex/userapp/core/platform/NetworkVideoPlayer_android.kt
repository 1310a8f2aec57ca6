/*
 * Hosts an Android VideoView inside Compose to stream a URL, and reports confirmed playing state,
 * errors and end of playback to the caller. Each combination of URL, controls and looping is one
 * attempt, and a string key scopes an attempt guard, a timeout guard and per-view state to it, so
 * changing any of the three starts fresh. One effect waits on the current timeout token and fails
 * the attempt when it fires. A 250 ms poll and the player's info listener disarm that token once a
 * frame has rendered and the player runs. Listeners act only while their view is the active one,
 * and disposal invalidates both guards and stops the owned view.
 */
package com.garderex.userapp.core.platform

import android.media.MediaPlayer
import android.net.Uri
import android.widget.MediaController
import android.widget.VideoView
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Modifier
import androidx.compose.ui.viewinterop.AndroidView
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive

@Composable
fun NetworkVideoPlayer(
    url: String,
    modifier: Modifier,
    isPlaying: Boolean,
    showControls: Boolean,
    isLooping: Boolean,
    onPlaybackStateChanged: (Boolean) -> Unit,
    onPlaybackError: () -> Unit,
    onPlaybackEnded: () -> Unit
) {
    // For example, url "a" with controls on and looping off gives "a|true|false". Any change
    // yields a new key, so every remember keyed on it builds new guards and a new token.
    val attemptKey = "$url|$showControls|$isLooping"
    // The guard is activated once per key, when it is created.
    val attemptGuard = remember(attemptKey) { PlaybackAttemptGuard().also { it.activate(attemptKey) } }
    val timeoutGuard = remember(attemptKey) { PlaybackTimeoutGuard() }
    // Not keyed, so it outlives attempts. Listeners compare themselves against it to ignore
    // callbacks from a view that has been replaced.
    val activeView = remember { mutableStateOf<VideoView?>(null) }
    // Records the view this key's factory built, so disposal stops that view even if activeView
    // already points to a newer one.
    val ownedVideoView = remember(url, showControls, isLooping) { mutableStateOf<VideoView?>(null) }
    val hasRenderedFirstFrame = remember(url, showControls, isLooping) { mutableStateOf(false) }
    val reportedState = remember(url, showControls, isLooping) { mutableStateOf(false) }
    // A null token means no timeout is armed. The initial token comes from activating the timeout
    // guard for this key.
    val timeoutToken = remember(attemptKey) { mutableStateOf<PlaybackTimeoutToken?>(timeoutGuard.activate(attemptKey)) }
    // Listeners are installed once in the factory, so they read the latest request and callbacks
    // through these holders instead of captured values.
    val isPlayingState = rememberUpdatedState(isPlaying)
    val onPlaybackStateChangedState = rememberUpdatedState(onPlaybackStateChanged)
    val onPlaybackErrorState = rememberUpdatedState(onPlaybackError)
    val onPlaybackEndedState = rememberUpdatedState(onPlaybackEnded)

    // Calls back only when the value changes. Because the stored value starts false, an initial
    // false report is swallowed.
    fun reportPlaybackState(isCurrentlyPlaying: Boolean) {
        if (reportedState.value != isCurrentlyPlaying) {
            reportedState.value = isCurrentlyPlaying
            onPlaybackStateChangedState.value(isCurrentlyPlaying)
        }
    }

    // Continues only when consumeTerminal returns true. The completion listener passes through the
    // same gate, so errors, timeouts and endings share it.
    fun failAttempt() {
        if (!attemptGuard.consumeTerminal(attemptKey)) return
        timeoutGuard.invalidate(attemptKey)
        timeoutToken.value = null
        reportPlaybackState(false)
        activeView.value?.stopPlayback()
        onPlaybackErrorState.value()
    }

    // Restarts whenever the token or isPlaying changes, which cancels a pending delay. For
    // example, a buffering token replacing the first-frame one restarts the wait at 20 seconds.
    LaunchedEffect(attemptKey, timeoutToken.value, isPlaying) {
        val token = timeoutToken.value
        if (token == null || !isPlaying) return@LaunchedEffect

        delay(
            when (token.phase) {
                PlaybackTimeoutPhase.FIRST_FRAME -> PLAYBACK_FIRST_FRAME_TIMEOUT_MS
                PlaybackTimeoutPhase.REBUFFER -> PLAYBACK_REBUFFER_TIMEOUT_MS
            }
        )
        // The token captured before the delay is handed back, so the guard can decide whether it
        // still counts after waiting.
        if (timeoutGuard.consumeTimeout(token)) {
            failAttempt()
        }
    }

    // Pausing clears the token, which also cancels the timeout wait. Resuming re-arms a token only
    // when none is armed and the attempt guard still accepts this key.
    LaunchedEffect(attemptKey, isPlaying) {
        if (isPlaying) {
            if (timeoutToken.value == null && attemptGuard.accepts(attemptKey)) {
                timeoutToken.value = timeoutGuard.resume(attemptKey)
            }
        } else {
            timeoutGuard.pause(attemptKey)
            timeoutToken.value = null
        }
    }

    // Polls every 250 ms while playback is requested. With no view or no request, it reports false
    // and stops.
    LaunchedEffect(url, showControls, isLooping, isPlaying, activeView.value) {
        val view = activeView.value
        if (!isPlaying || view == null) {
            reportPlaybackState(false)
            return@LaunchedEffect
        }

        // Ends when the view is replaced. Because activeView is also an effect key, the effect
        // then restarts for the new view.
        while (isActive && activeView.value === view) {
            val isConfirmedPlaying = isConfirmedNetworkVideoPlayback(
                isRequestedToPlay = isPlaying,
                hasRenderedFirstFrame = hasRenderedFirstFrame.value,
                playerReportsPlaying = view.isPlaying
            )
            reportPlaybackState(isConfirmedPlaying)
            // Once the player runs after its first frame, the timeout is disarmed.
            if (view.isPlaying && hasRenderedFirstFrame.value) {
                timeoutGuard.playbackStarted(attemptKey)
                timeoutToken.value = null
            }
            delay(250)
        }
    }

    DisposableEffect(url, showControls, isLooping) {
        onDispose {
            val viewToStop = ownedVideoView.value
            // Clears activeView only if it still holds this attempt's view, because the next key's
            // factory may already have replaced it.
            if (activeView.value === viewToStop) {
                activeView.value = null
                reportPlaybackState(false)
            }
            attemptGuard.invalidate(attemptKey)
            timeoutGuard.invalidate(attemptKey)
            timeoutToken.value = null
            viewToStop?.stopPlayback()
            ownedVideoView.value = null
        }
    }

    // Recreate the view when the URL, controls or looping change; controls and
    // looping are applied only in the factory.
    key(url, showControls, isLooping) {
        AndroidView(
            factory = { context ->
                VideoView(context).apply {
                    // Setting both fields lets the listeners below recognise this view and lets
                    // disposal find it.
                    activeView.value = this
                    ownedVideoView.value = this
                    val controller = if (showControls) MediaController(context).also {
                        it.setAnchorView(this)
                    } else {
                        null
                    }
                    setMediaController(controller)
                    // The tag records which URL this view was last bound to.
                    tag = url
                    setVideoURI(Uri.parse(url))

                    // Starts only if playback is still requested at prepare time. Otherwise the
                    // update block's start and pause calls govern it.
                    setOnPreparedListener { mediaPlayer ->
                        if (activeView.value !== this) return@setOnPreparedListener
                        mediaPlayer.isLooping = isLooping
                        if (isPlayingState.value) start()
                    }
                    setOnInfoListener { _, what, _ ->
                        if (activeView.value !== this) return@setOnInfoListener false
                        when (what) {
                            MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START -> {
                                // This flag gates confirmed playback both here and in the poll
                                // loop.
                                hasRenderedFirstFrame.value = true
                                timeoutGuard.firstFrameRendered(attemptKey)
                                timeoutToken.value = null
                                reportPlaybackState(
                                    isConfirmedNetworkVideoPlayback(
                                        isRequestedToPlay = isPlayingState.value,
                                        hasRenderedFirstFrame = true,
                                        playerReportsPlaying = this.isPlaying
                                    )
                                )
                            }
                            MediaPlayer.MEDIA_INFO_BUFFERING_START -> {
                                reportPlaybackState(false)
                                // A null result leaves the current token in place.
                                timeoutGuard.bufferingStarted(attemptKey)?.let { token ->
                                    timeoutToken.value = token
                                }
                            }
                            MediaPlayer.MEDIA_INFO_BUFFERING_END -> {
                                reportPlaybackState(
                                    isConfirmedNetworkVideoPlayback(
                                        isRequestedToPlay = isPlayingState.value,
                                        hasRenderedFirstFrame = hasRenderedFirstFrame.value,
                                        playerReportsPlaying = this.isPlaying
                                    )
                                )
                                if (this.isPlaying && hasRenderedFirstFrame.value) {
                                    timeoutGuard.playbackStarted(attemptKey)
                                    timeoutToken.value = null
                                }
                            }
                        }
                        // Returning false leaves the info event unconsumed.
                        false
                    }
                    setOnCompletionListener {
                        // Normal completion reports the end, not an error.
                        if (activeView.value === this &&
                            attemptGuard.consumeTerminal(attemptKey)) {
                            timeoutGuard.invalidate(attemptKey)
                            timeoutToken.value = null
                            reportPlaybackState(false)
                            onPlaybackEndedState.value()
                        }
                    }
                    // Returning true keeps MediaPlayer from also invoking the completion listener
                    // for this error.
                    setOnErrorListener { _, _, _ ->
                        if (activeView.value === this) failAttempt()
                        true // Return true to indicate the error was handled.
                    }
                }
            },
            modifier = modifier,
            update = {
                activeView.value = it
                // Rebind only when the URL changed.
                if (it.tag != url) {
                    // Clears the first-frame flag when rebinding, so a frame from the previous URL
                    // does not count as playback.
                    hasRenderedFirstFrame.value = false
                    it.tag = url
                    it.setVideoURI(Uri.parse(url))
                }

                if (isPlaying) {
                    // Called on every update while playback is requested, not just when isPlaying
                    // changes.
                    it.start()
                } else {
                    reportPlaybackState(false)
                    if (it.isPlaying) it.pause()
                }
            }
        )
    }
}
