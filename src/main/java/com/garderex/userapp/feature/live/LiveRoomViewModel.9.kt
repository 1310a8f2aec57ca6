/*
 * Drives a live room screen's state for rooms that are not currently live and refreshes the room
 * when the app returns to the foreground. When a room snapshot reports SCHEDULED or ENDED, it
 * cancels pending realtime, goods, share, chat and like work, stops the playback heartbeat,
 * rewrites the state, and starts a single shared polling job. That job keeps refreshing the
 * snapshot until the load state leaves Waiting or Ended or the room transition changes.
 * currentRoomId and roomTransitionId are compared against the values captured when async work was
 * launched, so refreshes started for an older room are dropped.
 */
package com.garderex.userapp.feature.live

import com.garderex.userapp.core.mvi.MviViewModel
import com.garderex.userapp.core.platform.AppLifecycleState
import com.garderex.userapp.domain.model.LiveRoomStatus
import com.garderex.userapp.domain.model.RoomDetail
import com.garderex.userapp.domain.repository.LiveChatWebSocket
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.flow.StateFlow

class LiveRoomViewModel(
    private val webSocket: LiveChatWebSocket,
    private val lifecycleState: StateFlow<AppLifecycleState>,
    private val playbackSessionCoordinator: LivePlaybackSessionCoordinator
) : MviViewModel<LiveRoomState, LiveRoomEvent, LiveRoomEffect>(LiveRoomState()) {

    /**
     * Zero or below means no room is loaded, so the foreground refresh does nothing.
     */
    private var currentRoomId = 0L
    /**
     * Goods ids from the latest ended snapshot; 0 when the snapshot has no such goods.
     */
    private var expectedBubblingGoodsId = 0L
    private var expectedExplainingGoodsId = 0L

    /**
     * Captured when refresh and polling work is launched and checked again through
     * isCurrentTransition, so work started before a room change cannot keep running.
     */
    private var roomTransitionId = 0L
    /**
     * At most one poll loop runs at a time for the whole view model.
     */
    private var passiveRoomPollJob: Job? = null

    /**
     * Returns true when a SCHEDULED or ENDED snapshot was fully applied here, and false for LIVING
     * so the caller takes the live path instead.
     */
    private fun applyNonLivingRoomSnapshot(detail: RoomDetail, roomId: Long, transitionId: Long): Boolean {
        when (detail.room.status) {
            LiveRoomStatus.SCHEDULED -> {
		invalidateRealtimeRetry()
		invalidateGoodsRequests()
		invalidateShareRequest()
		cancelPendingMessageBackfill()
		cancelPendingChat()
		resetPendingLikes()
		// Passing postLeave = false stops the heartbeat without posting a leave.
		playbackSessionCoordinator.stopHeartbeat(postLeave = false)
		playbackSessionCoordinator.cancelSessionProbe()
                updateState {
                    copy(
                        loadState = RoomLoadState.Waiting,
                        room = detail.room,
                        onlineCount = detail.onlineCount,
                        totalViews = detail.totalViews,
                        anchorNickname = detail.anchorNickname,
                        anchorAvatar = detail.anchorAvatar,
                        replayUrl = detail.replayUrl,
                        isRoomMissing = false,
                        playerId = null,
                        isPlaying = false,
                        isBuffering = false,
                        isInteractionRestricted = false,
                        videoUrl = null,
                        isChatSending = false,
                        isLikeSending = false,
                        pendingChatText = null,
                        chatMessages = emptyList()
                    )
                }
                // Polling starts only after the state becomes Waiting, because the poll loop exits
                // as soon as it sees any other load state.
                startPassiveRoomPolling(roomId, transitionId)
                return true
            }

            LiveRoomStatus.ENDED -> {
		invalidateRealtimeRetry()
		invalidateGoodsRequests()
		invalidateShareRequest()
		cancelPendingMessageBackfill()
		cancelPendingChat()
		resetPendingLikes()
		playbackSessionCoordinator.stopHeartbeat(postLeave = false)
		playbackSessionCoordinator.cancelSessionProbe()
                // Only the ENDED branch disconnects the websocket; the SCHEDULED branch leaves it
                // connected.
                webSocket.disconnect()
                expectedExplainingGoodsId = detail.explainingGoods?.id ?: 0L
                expectedBubblingGoodsId = detail.bubblingGoods?.id ?: 0L
                updateState {
                    copy(
                        loadState = RoomLoadState.Ended,
                        room = detail.room,
                        onlineCount = detail.onlineCount,
                        totalViews = detail.totalViews,
                        anchorNickname = detail.anchorNickname,
                        anchorAvatar = detail.anchorAvatar,
                        replayUrl = detail.replayUrl,
                        isRoomMissing = false,
                        playerId = null,
                        isReplayPlaying = false,
                        isPlaying = false,
                        isBuffering = false,
                        isInteractionRestricted = false,
                        videoUrl = null,
                        isGoodsBubbleVisible = false,
                        isChatSending = false,
                        isLikeSending = false,
                        pendingChatText = null,
                        chatMessages = emptyList()
                    )
                }
                startPassiveRoomPolling(roomId, transitionId)
                return true
            }

            // The when covers every status, so the function always returns a value.
            LiveRoomStatus.LIVING -> return false
        }
    }

    /**
     * Called when the app comes back to the foreground; it ignores Loading, error and other
     * states.
     */
    private fun refreshRoomAfterForeground() {
        val roomId = currentRoomId
        if (roomId <= 0L) return
        val loadState = currentState.loadState
        if (loadState is RoomLoadState.Success) {
            // A room that loaded successfully is rechecked by the playback coordinator instead of
            // being refetched here.
            playbackSessionCoordinator.validateCurrentLivingRoomBeforePlayback()
            return
        }
        when (loadState) {
            is RoomLoadState.Waiting, is RoomLoadState.Ended -> {
                // The current transition id is captured now, so a room switch during the IO call
                // makes the refresh stale.
                val transitionId = roomTransitionId
                launch(dispatchers.io) {
                    refreshRoomSnapshot(roomId, transitionId)
                }
            }
            else -> Unit
        }
    }

    // Periodically refreshes a waiting or ended room, skipping refreshes while the app is in the background.
    private fun startPassiveRoomPolling(roomId: Long, transitionId: Long) {
        // A poll job that is still running is kept, even if it was started with a different roomId
        // or transitionId.
        if (passiveRoomPollJob?.isActive == true) return
        passiveRoomPollJob?.cancel()
        passiveRoomPollJob = launch(dispatchers.io) {
            while (isActive && isCurrentTransition(roomId, transitionId)) {
                when (currentState.loadState) {
                    is RoomLoadState.Waiting, is RoomLoadState.Ended -> Unit
                    else -> return@launch
                }
                // The first refresh comes 15 seconds after polling starts, and each later one 15
                // seconds after the previous one.
                delay(15_000L)
                // In the background the loop keeps waiting but skips the network refresh.
                if (lifecycleState.value != AppLifecycleState.BACKGROUND) {
                    refreshRoomSnapshot(roomId, transitionId)
                }
            }
        }
    }

}
