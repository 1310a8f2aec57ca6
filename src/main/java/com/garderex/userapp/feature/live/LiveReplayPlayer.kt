/*
 * Defines a private row-scoped composable that shows the fixed label 重试 in one Text.
 *
 * Shows a replay video with one overlay on top: a loading spinner, an error panel with a retry
 * button, or nothing. Callbacks from NetworkVideoPlayer set three local flags.
 * replayPlaybackOverlay combines these with the caller's isPlaying and isRefreshing to pick the
 * overlay. Changing url or playbackRevision clears the flags and rebuilds the player, so a higher
 * revision gives a fresh start even for the same url.
 */
package com.garderex.userapp.feature.live

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import com.garderex.userapp.core.platform.NetworkVideoPlayer
import com.garderex.userapp.core.ui.theme.AppBorders
import com.garderex.userapp.core.ui.theme.AppShapes
import com.garderex.userapp.core.ui.theme.AppSpacing

private val RetryActionLabel: @Composable RowScope.() -> Unit = {
    Text(text = "重试")
}

/**
 * Checks run in priority order: refreshing wins over an error, and an error wins over buffering.
 * Example: requested, not playing and not ended gives Loading; the same inputs with hasEnded true
 * give None.
 */
internal fun replayPlaybackOverlay(
    isPlaybackRequested: Boolean,
    isActuallyPlaying: Boolean,
    hasFailed: Boolean,
    hasEnded: Boolean,
    isRefreshing: Boolean
): ReplayPlaybackOverlay = when {
    isRefreshing -> ReplayPlaybackOverlay.Loading
    hasFailed -> ReplayPlaybackOverlay.Error
    isPlaybackRequested && !isActuallyPlaying && !hasEnded -> ReplayPlaybackOverlay.Loading
    else -> ReplayPlaybackOverlay.None
}

@Composable
fun LiveReplayPlayer(
    url: String,
    isPlaying: Boolean,
    playbackRevision: Long,
    isRefreshing: Boolean,
    onPlaybackStarted: () -> Unit = {},
    onPlaybackExhausted: () -> Unit = {},
    onRetry: () -> Unit,
    modifier: Modifier = Modifier
) {
    // These are keyed on url and playbackRevision, so a new source or revision starts as not
    // playing, not failed and not ended.
    var isActuallyPlaying by remember(url, playbackRevision) { mutableStateOf(false) }
    var hasFailed by remember(url, playbackRevision) { mutableStateOf(false) }
    var hasEnded by remember(url, playbackRevision) { mutableStateOf(false) }

    Box(modifier = modifier, contentAlignment = Alignment.TopStart) {
        // This uses the same keys as the flags, so the player is rebuilt exactly when they reset;
        // without key, a revision change would reuse the old player.
        key(url, playbackRevision) {
            // An error calls onPlaybackExhausted and turns the overlay to Error. An end clears the
            // playing flag so Loading is not shown after the video finishes.
            NetworkVideoPlayer(
                url = url,
                modifier = Modifier.fillMaxSize(),
                isPlaying = isPlaying,
                showControls = true,
                isLooping = false,
                onPlaybackStateChanged = { actuallyPlaying ->
                    isActuallyPlaying = actuallyPlaying
                    if (actuallyPlaying) {
                        // A real start clears an earlier failure or end, and onPlaybackStarted
                        // runs on each change into playing.
                        hasFailed = false
                        hasEnded = false
                        onPlaybackStarted()
                    }
                },
                onPlaybackError = {
                    isActuallyPlaying = false
                    hasFailed = true
                    onPlaybackExhausted()
                },
                onPlaybackEnded = {
                    isActuallyPlaying = false
                    hasEnded = true
                }
            )
        }

        when (
            replayPlaybackOverlay(
                isPlaybackRequested = isPlaying,
                isActuallyPlaying = isActuallyPlaying,
                hasFailed = hasFailed,
                hasEnded = hasEnded,
                isRefreshing = isRefreshing
            )
        ) {
            ReplayPlaybackOverlay.Loading -> CircularProgressIndicator(
                modifier = Modifier.align(Alignment.Center),
                color = Color.White,
                strokeWidth = AppBorders.progress
            )

            // hasFailed resets only when playback starts or when url or playbackRevision changes,
            // so onRetry must cause one of these for the panel to go away.
            ReplayPlaybackOverlay.Error -> Column(
                modifier = Modifier
                    .align(Alignment.Center)
                    .padding(horizontal = AppSpacing.spacious),
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                Text(
                    text = "回放加载失败，请检查网络后重试",
                    color = Color.White
                )
                Spacer(modifier = Modifier.height(AppSpacing.medium))
                Button(
                    onClick = onRetry,
                    shape = AppShapes.pill,
                    colors = ButtonDefaults.buttonColors(
                        containerColor = Color(0xFFFFE079),
                        contentColor = Color(0xFF7A4E00)
                    )
                ) {
                    RetryActionLabel()
                }
            }

            ReplayPlaybackOverlay.None -> Unit
        }
    }
}
