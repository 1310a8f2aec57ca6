/*
 * The rules AliPlayerManager applies to player callbacks: which player's callbacks count, when an
 * SDK state change means playback really started, and in which states pause() pauses the player.
 */
package com.garderex.userapp.service.live

import com.aliyun.player.AliPlayer
import com.aliyun.player.IPlayer

/** Only the player of the current attempt counts; callbacks of a replaced player are ignored. */
internal fun isCurrentPlayerCallback(current: AliPlayer?, callbackPlayer: AliPlayer): Boolean =
    current != null && current === callbackPlayer

/** The SDK reached its started state while playback is wanted and a frame has been drawn. */
internal fun shouldReportPlaybackStarted(newState: Int, shouldPlay: Boolean, hasRenderedFirstFrame: Boolean): Boolean =
    newState == IPlayer.started && shouldPlay && hasRenderedFirstFrame

/** A player that is loading, buffering or playing is paused; idle, ended, failed or deferred ones are left alone. */
internal fun shouldPausePlayer(state: AliPlayerManager.PlayerState): Boolean = when (state) {
    AliPlayerManager.PlayerState.Loading,
    AliPlayerManager.PlayerState.Playing,
    AliPlayerManager.PlayerState.Buffering -> true
    else -> false
}
