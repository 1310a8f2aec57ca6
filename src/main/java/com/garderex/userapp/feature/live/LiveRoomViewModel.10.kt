/*
 * Refreshes a live room from the room detail and live session calls and merges the result into
 * screen state, with a different path for each room status. LIVING merges server data with local
 * state, then starts the socket, a goods reload and the heartbeat. SCHEDULED and ENDED stop
 * realtime work and hand the room to passive polling or a replay entry. Every response is checked
 * against the room, the transition id, a refresh revision and an optional replay retry revision
 * after each suspension. This way a stale response never overwrites newer state.
 */
package com.garderex.userapp.feature.live

import android.os.SystemClock
import com.garderex.userapp.core.mvi.MviViewModel
import com.garderex.userapp.core.network.ApiResult
import com.garderex.userapp.core.platform.AppLifecycleState
import com.garderex.userapp.domain.model.LiveRoomStatus
import com.garderex.userapp.domain.repository.LiveChatWebSocket
import com.garderex.userapp.domain.usecase.GetLiveSessionUseCase
import com.garderex.userapp.domain.usecase.GetRoomDetailUseCase
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.StateFlow

/**
 * The lifecycle flow is only read for its current value in this code, to decide whether a failed
 * foreground refresh should show a message.
 */
class LiveRoomViewModel(
    private val getRoomDetail: GetRoomDetailUseCase,
    private val getLiveSession: GetLiveSessionUseCase,
    private val webSocket: LiveChatWebSocket,
    private val lifecycleState: StateFlow<AppLifecycleState>,
    private val playbackSessionCoordinator: LivePlaybackSessionCoordinator,
) : MviViewModel<LiveRoomState, LiveRoomEvent, LiveRoomEffect>(LiveRoomState()) {
    // ── 直播间刷新 ────────────────────────────────────────────────────────
    private var replayRefreshJob: Job? = null
    /**
     * Set from the goods a LIVING or ENDED snapshot reports; a null goods item is stored as 0.
     */
    private var expectedExplainingGoodsId = 0L
    private var expectedBubblingGoodsId = 0L

    /**
     * transitionId and replayRetryRevision tie a call to the navigation or replay retry that
     * started it. foregroundValidation marks a check when the app returns to the foreground. Such
     * a check keeps the pending replay entry and transient message. Besides a current replay
     * retry, it is the only case where a failed fetch is reported.
     */
    private suspend fun refreshRoomSnapshot(
        roomId: Long,
        transitionId: Long,
        replayRetryRevision: Long? = null,
        foregroundValidation: Boolean = false,
    ) {
        // Taken before the network call, so a refresh that starts later holds a newer revision and
        // its result wins over this one.
        val refreshRevision = nextRoomRefreshRevision()
        when (val result = getRoomDetail(roomId)) {
            is ApiResult.Success -> {
                // If any of these checks fails, the result is dropped without touching state,
                // because the room, transition, refresh or replay retry it belongs to is no longer
                // current.
                if (!isCurrentTransition(roomId, transitionId)) return
                if (!isLatestRoomRefresh(refreshRevision)) return
                if (!isRoomRefreshStateCurrent(roomId, transitionId, replayRetryRevision)) return
                val detail = result.data
                // The session token is optional: a failed call or a blank token gives null, and
                // the refresh goes on with the token already in state.
                val liveToken = (getLiveSession(false) as? ApiResult.Success)?.data
                    ?.token
                    ?.takeIf { it.isNotBlank() }
                // Checked again because the session call suspended, and the room or refresh may
                // have changed while it ran.
                if (!isCurrentTransition(roomId, transitionId)) return
                if (!isLatestRoomRefresh(refreshRevision)) return
                if (!isRoomRefreshStateCurrent(roomId, transitionId, replayRetryRevision)) return
                // Only a non-null token replaces the stored one, so a failed session call keeps
                // the previous token.
                liveToken?.let {
                    updateState { copy(liveToken = it) }
                }
                // On a session mismatch, all realtime work stops and the socket is dropped. The
                // room shows as loaded but idle, with a prompt to enter again, rather than joining
                // a different session.
                if (isExpectedSessionMismatch(detail.room.currentSessionId)) {
                    invalidateRealtimeRetry()
                    invalidateGoodsRequests()
                    invalidateShareRequest()
                    cancelPendingMessageBackfill()
                    cancelPendingChat()
                    resetPendingLikes()
                    playbackSessionCoordinator.stopHeartbeat(false)
                    playbackSessionCoordinator.cancelSessionProbe()
                    webSocket.disconnect()
                    updateState {
                        copy(
                            loadState = RoomLoadState.Success,
                            room = detail.room,
                            anchor = detail.anchor,
                            explainingGoods = null,
                            bubblingGoods = null,
                            connected = false,
                            replaying = false,
                            replayLoading = false,
                            replayUrl = null,
                            replayTotalSeconds = 0L,
                            replayBasis = null,
                            refreshingReplay = false,
                            errorMessage = null,
                            transientMessage = "房间会话已同步，请重试进入直播",
                        )
                    }
                    return
                }

                // A missing room counts as session 0. Example: state has no room and the detail
                // reports session 42, so isNewSession is true. A detail reporting session 0 is
                // never new.
                val roomSessionId = currentState.room?.currentSessionId ?: 0L
                val isNewSession = detail.room.currentSessionId > 0L &&
                    detail.room.currentSessionId != roomSessionId
                when (detail.room.status) {
                    LiveRoomStatus.LIVING -> {
                        // Read before the update below, so it tells whether an earlier load had
                        // already succeeded.
                        val hadSuccessfulRoom = currentState.loadState is RoomLoadState.Success
                        if (isNewSession) {
                            // 新场次开始：重置上一场次遗留的状态。
                            playbackSessionCoordinator.resetPlaybackRefreshBudget()
                            resetPendingLikes()
                            playbackSessionCoordinator.stopHeartbeat(true)
                            resetConnectionAttributionForNewSession()
                        }
                        // A missing goods item becomes 0.
                        expectedExplainingGoodsId = detail.explainingGoods?.id ?: 0L
                        expectedBubblingGoodsId = detail.bubblingGoods?.id ?: 0L
                        updateState {
                            songRequestController.applyPolicy(detail.room.songRequestPolicy)
                            copy(
                                loadState = RoomLoadState.Success,
                                room = detail.room,
                                anchor = detail.anchor,
                                explainingGoods = if (isNewSession) {
                                    detail.explainingGoods
                                } else {
                                    // Within the same session, goods already in state are kept and
                                    // the snapshot only fills an empty slot. A new session takes
                                    // the snapshot as is, even null.
                                    this.explainingGoods ?: detail.explainingGoods
                                },
                                bubblingGoods = if (isNewSession) {
                                    detail.bubblingGoods
                                } else {
                                    this.bubblingGoods ?: detail.bubblingGoods
                                },
                                inCurrentCart = if (isNewSession) {
                                    detail.inCurrentCart
                                } else {
                                    // Within one session the cart flag only moves from false to
                                    // true: true in either state or snapshot stays true.
                                    this.inCurrentCart || detail.inCurrentCart
                                },
                                sandPerSecond = detail.room.sandPerSecond,
                                anchorBalanceMinutes = if (isNewSession) {
                                    detail.anchorBalanceMinutes
                                } else {
                                    // Here the snapshot wins when it has a value, and state is
                                    // kept only when it sends null. Both session time fields below
                                    // follow the same rule.
                                    detail.anchorBalanceMinutes ?: this.anchorBalanceMinutes
                                },
                                anchorFollowing = this.anchorFollowing,
                                followLoading = this.followLoading,
                                sessionStartedAtMillis = if (isNewSession) {
                                    detail.room.sessionStartedAtMillis
                                } else {
                                    detail.room.sessionStartedAtMillis ?: this.sessionStartedAtMillis
                                },
                                sessionElapsedAtMillis = if (isNewSession) {
                                    detail.room.sessionElapsedAtMillis
                                } else {
                                    detail.room.sessionElapsedAtMillis ?: this.sessionElapsedAtMillis
                                },
                                sandPricesPerGram = if (isNewSession) {
                                    detail.sandPricesPerGram
                                } else {
                                    // Prices already in state are kept; the snapshot list is used
                                    // only when state holds an empty list.
                                    this.sandPricesPerGram.ifEmpty { detail.sandPricesPerGram }
                                },
                                metalPricesUpdatedAt = if (isNewSession) {
                                    // Cleared for a new session; the metal price load launched
                                    // below also runs in that case.
                                    null
                                } else {
                                    this.metalPricesUpdatedAt
                                },
                                connected = if (isNewSession) false else this.connected,
                                replaying = false,
                                replayLoading = false,
                                replayUrl = null,
                                replayTotalSeconds = 0L,
                                replayBasis = null,
                                refreshingReplay = false,
                                pendingReplayEntry = if (foregroundValidation) {
                                    // A foreground check keeps the pending replay entry and
                                    // transient message; any other refresh clears both.
                                    this.pendingReplayEntry
                                } else {
                                    false
                                },
                                transientMessage = if (foregroundValidation) {
                                    this.transientMessage
                                } else {
                                    null
                                },
                                transientMessageIsSuccess = this.transientMessageIsSuccess,
                                chatComposerFocusToken = this.chatComposerFocusToken,
                                error = this.error,
                            )
                        }
                        // 新场次或首次加载时拉取主播关注/余额和金属价格。
                        if (isNewSession || !hadSuccessfulRoom) {
                            // Follow state and balance load only on the first successful load or a
                            // new session. Later refreshes keep the anchorFollowing and
                            // followLoading values copied above.
                            loadAnchorFollowAndBalance(
                                anchorMemberId = detail.room.anchorMemberId,
                                expectedRoomId = roomId,
                                transitionId = transitionId,
                            )
                            // Runs in its own coroutine on the io dispatcher, so this refresh does
                            // not wait for metal prices.
                            launch(dispatchers.io) {
                                loadMetalPrices(roomId = roomId, transitionId = transitionId)
                            }
                        }
                        // Goods reload on every LIVING refresh, whether or not the session
                        // changed.
                        reloadGoods(roomId, transitionId)
                        val sessionToken = liveToken ?: currentState.liveToken
                        // Connects only with a non-blank token and when the session is new, no
                        // earlier load succeeded, or state is not connected. Example: same
                        // session, already connected, so no reconnect happens, and a queued
                        // session probe is sent instead.
                        if (!sessionToken.isNullOrBlank() && (isNewSession || !hadSuccessfulRoom || !currentState.connected)) {
                            connectWs(roomId, sessionToken)
                        } else if (playbackSessionCoordinator.isSessionProbePending()) {
                            // 未重连时补发排队中的场次探测。
                            playbackSessionCoordinator.requestSessionProbe()
                        }
                        // Started on every LIVING refresh, after a new session has stopped the old
                        // heartbeat above.
                        playbackSessionCoordinator.startHeartbeat()
                    }

                    LiveRoomStatus.SCHEDULED -> {
                        // A scheduled room gets the same cancellations as a session mismatch,
                        // except that the socket is not disconnected here.
                        invalidateRealtimeRetry()
                        invalidateGoodsRequests()
                        invalidateShareRequest()
                        cancelPendingMessageBackfill()
                        cancelPendingChat()
                        resetPendingLikes()
                        playbackSessionCoordinator.stopHeartbeat(false)
                        playbackSessionCoordinator.cancelSessionProbe()
                        updateState {
                            copy(
                                loadState = RoomLoadState.Success,
                                room = detail.room,
                                anchor = detail.anchor,
                                explainingGoods = null,
                                bubblingGoods = null,
                                inCurrentCart = detail.inCurrentCart,
                                anchorBalanceMinutes = null,
                                anchorFollowing = null,
                                followLoading = false,
                                replaying = false,
                                replayLoading = false,
                                replayUrl = null,
                                replayTotalSeconds = 0L,
                                replayBasis = null,
                                refreshingReplay = false,
                            )
                        }
                        // Hands the room to passive polling under the same transition id, and the
                        // LIVING setup above is skipped.
                        startPassiveRoomPolling(roomId, transitionId)
                        return
                    }

                    LiveRoomStatus.ENDED -> {
                        invalidateRealtimeRetry()
                        invalidateGoodsRequests()
                        invalidateShareRequest()
                        cancelPendingMessageBackfill()
                        cancelPendingChat()
                        resetPendingLikes()
                        playbackSessionCoordinator.stopHeartbeat(false)
                        playbackSessionCoordinator.cancelSessionProbe()
                        webSocket.disconnect()
                        // Recorded even when the goods shown below are cleared.
                        expectedExplainingGoodsId = detail.explainingGoods?.id ?: 0L
                        expectedBubblingGoodsId = detail.bubblingGoods?.id ?: 0L
                        // A replay is shown only for a replay retry, in the same session, with a
                        // non-blank URL. Example: retry revision 3, session 42 unchanged and a URL
                        // present gives true. A first ENDED load has no revision, gives false and
                        // falls through to polling.
                        val hasFreshReplayEntry = replayRetryRevision != null &&
                            !isNewSession &&
                            detail.replayUrl.isNotBlank()
                        updateState {
                            copy(
                                loadState = RoomLoadState.Success,
                                room = detail.room,
                                anchor = detail.anchor,
                                explainingGoods = if (hasFreshReplayEntry) detail.explainingGoods else null,
                                bubblingGoods = if (hasFreshReplayEntry) detail.bubblingGoods else null,
                                inCurrentCart = if (hasFreshReplayEntry) detail.inCurrentCart else false,
                                anchorBalanceMinutes = null,
                                anchorFollowing = null,
                                followLoading = false,
                                replaying = false,
                                replayLoading = hasFreshReplayEntry,
                                replayUrl = if (hasFreshReplayEntry) detail.replayUrl else null,
                                replayTotalSeconds = if (hasFreshReplayEntry) {
                                    detail.replayTotalSeconds
                                } else {
                                    0L
                                },
                                replayBasis = if (hasFreshReplayEntry) {
                                    // Pairs the server's replay start position with the device's
                                    // elapsed realtime, which is monotonic and not moved by
                                    // wall-clock changes, so later positions can be measured from
                                    // it.
                                    ReplayPlaybackBasis(
                                        anchorPositionMillis = detail.replayStartMillis,
                                        anchorElapsedRealtimeMillis = SystemClock.elapsedRealtime(),
                                    )
                                } else {
                                    null
                                },
                                refreshingReplay = false,
                                error = this.error,
                            )
                        }
                        // 回放重试拿到有效地址时直接结束，无需轮询。
                        if (hasFreshReplayEntry) {
                            // Clearing the job reference ends the replay retry. Returning skips
                            // polling, since a playable URL is already in state.
                            this.replayRefreshJob = null
                            return
                        }
                        startPassiveRoomPolling(roomId, transitionId)
                        return
                    }
                }
            }

            else -> {
                // A failed fetch for the current replay retry ends that retry and shows an error.
                // This is checked before the foreground flag, so it applies in any mode.
                if (isCurrentReplayRefresh(roomId, transitionId, replayRetryRevision)) {
                    this.replayRefreshJob = null
                    updateState {
                        copy(
                            refreshingReplay = false,
                            error = "回放地址刷新失败，请稍后重试",
                        )
                    }
                    return
                }
                // Other failures stay silent unless this is a foreground check for the current
                // transition.
                if (!foregroundValidation) return
                if (!isCurrentTransition(roomId, transitionId)) return
                // The message shows only if no newer refresh has started, the room had loaded
                // before, and the app is not in the background. Otherwise the failure returns
                // quietly.
                if (isLatestRoomRefresh(refreshRevision)) {
                    val currentRoomState = currentState.loadState is RoomLoadState.Success
                    if (currentRoomState && lifecycleState.value != AppLifecycleState.BACKGROUND) {
                        updateState {
                            copy(transientMessage = "直播状态刷新失败，请重试")
                        }
                    }
                }
            }
        }
    }
}
