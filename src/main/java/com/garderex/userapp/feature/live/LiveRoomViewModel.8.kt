/*
 * Refreshes a live room from the room-detail service and decides whether the screen stays live,
 * switches to a new session, or stops because the session does not match. Each refresh captures
 * the room id and transition id at the start and runs on the IO dispatcher. After every suspending
 * call it rechecks those ids and a refresh revision, so results from an earlier room or from a
 * refresh that a newer one has overtaken are dropped. On success it stores the live token, resets
 * per-session state when the session id changes, reconnects the chat socket if needed, and
 * restarts the heartbeat through the playback coordinator. The coordinator must be assigned before
 * any refresh reaches a success path.
 */
package com.garderex.userapp.feature.live

import com.garderex.userapp.core.mvi.MviViewModel
import com.garderex.userapp.core.network.ApiResult
import com.garderex.userapp.core.platform.AppLifecycleState
import com.garderex.userapp.domain.model.LiveRoomStatus
import com.garderex.userapp.domain.repository.LiveChatWebSocket
import com.garderex.userapp.domain.usecase.GetLiveSessionUseCase
import com.garderex.userapp.domain.usecase.GetRoomDetailUseCase
import com.garderex.userapp.domain.usecase.GetShareInfoUseCase
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch

/**
 * Screen state lives in the MviViewModel base and starts from a default LiveRoomState;
 * lifecycleState is read once per successful refresh to set inForeground.
 */
class LiveRoomViewModel(
    private val getRoomDetail: GetRoomDetailUseCase,
    private val getShareInfo: GetShareInfoUseCase,
    private val getLiveSession: GetLiveSessionUseCase,
    private val webSocket: LiveChatWebSocket,
    private val lifecycleState: StateFlow<AppLifecycleState>,
) : MviViewModel<LiveRoomState, LiveRoomEvent, LiveRoomEffect>(LiveRoomState()) {

    /**
     * Being lateinit, this throws if a success path reaches it before assignment.
     */
    private lateinit var playbackSessionCoordinator: LivePlaybackSessionCoordinator

    /**
     * Read once when a refresh starts, so changing it later does not redirect a refresh already in
     * flight.
     */
    var currentRoomId: Long = 0L
    /**
     * Captured together with currentRoomId; isCurrentTransition rejects a refresh that holds an
     * older pair.
     */
    private var roomTransitionId: Long = 0L
    /**
     * Both ids are 0 when the detail has no such goods, and then no goods entry is selected.
     */
    var expectedExplainingGoodsId: Long = 0L
    var expectedBubblingGoodsId: Long = 0L

    private var replayRefreshConsumedSinceLastStart = false

    /**
     * An expectedSessionId of 0 or less accepts any live session. A non-null replaySourceSessionId
     * marks a refresh started from replay, which proceeds only if the room is now live in a
     * different session.
     */
    private fun refreshLivingRoom(expectedSessionId: Long, replaySourceSessionId: Long?) {
        val targetRoomId = currentRoomId
        val targetTransitionId = roomTransitionId
        launch(dispatchers.io) {
            // Taken inside the coroutine; isLatestRoomRefresh later rejects this result if another
            // refresh has taken a newer revision.
            val revision = nextRoomRefreshRevision()
            when (val detailResult = getRoomDetail(targetRoomId)) {
                is ApiResult.Success -> {
                    // The detail call suspends, so the user may have changed room or started
                    // another refresh meanwhile; a stale result leaves state untouched.
                    if (
                        !isCurrentTransition(targetRoomId, targetTransitionId) ||
                        !isLatestRoomRefresh(revision)
                    ) {
                        return@launch
                    }
                    val detail = detailResult.data
                    if (replaySourceSessionId != null) {
                        // Reads live state rather than a captured copy, so a screen that has
                        // already left replay stops here.
                        val replaySourceState = currentState
                        if (replaySourceState.loadState !is RoomLoadState.Replay) {
                            return@launch
                        }
                        val replaySourceRoom = replaySourceState.room
                        // Continues only if the same replay session is still shown, the room is
                        // now LIVING, and both session ids are positive.
                        if (
                            replaySourceRoom?.currentSessionId != replaySourceSessionId ||
                            detail.room.status != LiveRoomStatus.LIVING ||
                            replaySourceSessionId <= 0L ||
                            detail.room.currentSessionId <= 0L
                        ) {
                            return@launch
                        }
                        val livingSessionId = detail.room.currentSessionId
                        // Example: replay of session 7 with detail live session 8 continues when
                        // expected is 0 but stops when expected is 9; detail still at 7 stops
                        // because nothing is new.
                        if (
                            livingSessionId == replaySourceSessionId ||
                            (expectedSessionId > 0L && livingSessionId != expectedSessionId)
                        ) {
                            return@launch
                        }
                        // Accepting the switch invalidates other replay refreshes and clears the
                        // consumed flag.
                        invalidateReplayRefresh()
                        replayRefreshConsumedSinceLastStart = false
                    }
                    // A failed fetch or a blank token gives null; the refresh still continues and
                    // falls back to the stored token below.
                    val token = getLiveSession(false)
                        .let { (it as? ApiResult.Success)?.data?.token }
                        ?.takeIf(String::isNotBlank)
                    // Checked again because getLiveSession also suspends.
                    if (
                        !isCurrentTransition(targetRoomId, targetTransitionId) ||
                        !isLatestRoomRefresh(revision)
                    ) {
                        return@launch
                    }
                    token?.let { scopedToken -> updateState { it.copy(liveToken = scopedToken) } }
                    // Captured before any state update, so the comparison below uses the session
                    // shown before this refresh.
                    val previousSessionId = currentState.room?.currentSessionId ?: 0L
                    val wasSuccess = currentState.loadState is RoomLoadState.Success
                    // The detail reports a positive session other than the expected one, so
                    // playback stops with an error message and the room data is left unchanged for
                    // a retry.
                    if (
                        expectedSessionId > 0L &&
                        detail.room.currentSessionId > 0L &&
                        detail.room.currentSessionId != expectedSessionId
                    ) {
                        updateState {
                            it.copy(
                                isPlaybackActive = false,
                                inForeground = false,
                                isRefreshing = false,
                                errorMessage = "直播场次尚未同步，请重试",
                            )
                        }
                        return@launch
                    }
                    // When true, all realtime work for the old session is cancelled before state
                    // moves to SessionChanged, so no pending request, chat, like or heartbeat can
                    // write into the new state.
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
                        // Keeps the new room and anchor data but clears replay URL, share info,
                        // panels and likes.
                        updateState {
                            it.copy(
                                loadState = RoomLoadState.SessionChanged,
                                room = detail.room,
                                anchorNickname = detail.anchorNickname,
                                anchorAvatar = detail.anchorAvatar,
                                replayUrl = "",
                                isGoodsLoading = false,
                                goodsLoadError = null,
                                isBuffering = false,
                                isPlaybackActive = false,
                                inForeground = false,
                                isRefreshing = false,
                                errorMessage = null,
                                isSessionEnded = false,
                                goodsPanelOpen = false,
                                emojiPanelOpen = false,
                                shareInfo = null,
                                floatingLikes = emptyList(),
                            )
                        }
                        return@launch
                    }
                    // A true result means the non-living room was applied to state and this
                    // refresh ends.
                    if (applyNonLivingRoomSnapshot(detail, targetRoomId, targetTransitionId)) return@launch
                    val hasCurrentSessionId = detail.room.currentSessionId > 0L
                    // Example: previous 0 on first load and detail 5 counts as changed; a detail
                    // session of 0 never does.
                    val sessionChangedOnDetail = hasCurrentSessionId &&
                        detail.room.currentSessionId != previousSessionId
                    if (sessionChangedOnDetail) {
                        resetPendingLikes()
                        // Stop the previous session's heartbeat before switching to the new session.
                        playbackSessionCoordinator.stopHeartbeat(true)
                        resetConnectionAttributionForNewSession()
                    }
                    // Set before updateState so the lambda can select from the kept goods; after a
                    // session change both selections are null until goods reload.
                    expectedExplainingGoodsId = detail.explainingGoods?.id ?: 0L
                    expectedBubblingGoodsId = detail.bubblingGoods?.id ?: 0L
                    // Example: same session 5 keeps goods, messages and panels; a move from 5 to 6
                    // clears them all.
                    updateState { current ->
                        current.copy(
                            loadState = RoomLoadState.Success,
                            room = detail.room,
                            onlineCount = detail.onlineCount,
                            totalViews = detail.totalViews,
                            anchorNickname = detail.anchorNickname,
                            anchorAvatar = detail.anchorAvatar,
                            explainingGoods = if (sessionChangedOnDetail) null else current.goods.firstOrNull { it.id == expectedExplainingGoodsId },
                            bubblingGoods = if (sessionChangedOnDetail) null else current.goods.firstOrNull { it.id == expectedBubblingGoodsId },
                            replayUrl = detail.replayUrl,
                            goods = if (sessionChangedOnDetail) emptyList() else current.goods,
                            messages = if (sessionChangedOnDetail) emptyList() else current.messages,
                            featuredDismissed = if (sessionChangedOnDetail) false else current.featuredDismissed,
                            floatingLikes = if (sessionChangedOnDetail) emptyList() else current.floatingLikes,
                            goodsPanelOpen = if (sessionChangedOnDetail) false else current.goodsPanelOpen,
                            emojiPanelOpen = if (sessionChangedOnDetail) false else current.emojiPanelOpen,
                            shareInfo = if (sessionChangedOnDetail) null else current.shareInfo,
                            isGoodsLoading = if (sessionChangedOnDetail) false else current.isGoodsLoading,
                            goodsLoadError = if (sessionChangedOnDetail) null else current.goodsLoadError,
                            isPlaybackActive = if (sessionChangedOnDetail) false else current.isPlaybackActive,
                            inForeground = lifecycleState.value != AppLifecycleState.BACKGROUND,
                            isRefreshing = false,
                            errorMessage = null,
                        )
                    }
                    val sessionChanged = sessionChangedOnDetail
                    // Goods reload only on a session change; a same-session refresh keeps the
                    // current list.
                    if (sessionChanged) reloadGoods(targetRoomId, targetTransitionId)
                    // Follow and balance state plus the room extras load on the first success or a
                    // new session, with the extras in a separate coroutine.
                    if (sessionChanged || !wasSuccess) {
                        loadAnchorFollowAndBalance(detail.room.anchorMemberId, targetRoomId, targetTransitionId)
                        launch(dispatchers.io) { refreshLivingRoomExtras(targetRoomId, targetTransitionId) }
                    }
                    // A freshly fetched token wins; otherwise the token from an earlier refresh is
                    // reused.
                    val nextToken = token ?: currentState.liveToken
                    // Connects on a session change, on the first success, or when the socket is
                    // not connected.
                    if (
                        !nextToken.isNullOrBlank() &&
                        (sessionChanged || !wasSuccess || !currentState.connected)
                    ) {
                        connectWs(targetRoomId, nextToken)
                    } else if (playbackSessionCoordinator.isSessionProbePending()) {
                        // No new connection is made here, so run the pending session probe now.
                        playbackSessionCoordinator.requestSessionProbe()
                    }
                    // Reached on every success path that got this far, including same-session
                    // refreshes.
                    playbackSessionCoordinator.startHeartbeat()
                }
                else -> {
                    // A failure for a stale room or transition is ignored; the error is shown only
                    // if this is still the latest refresh, so an older failure cannot override a
                    // newer result.
                    if (!isCurrentTransition(targetRoomId, targetTransitionId)) return@launch
                    if (isLatestRoomRefresh(revision)) {
                        updateState {
                            it.copy(
                                isPlaybackActive = false,
                                inForeground = false,
                                isRefreshing = false,
                                errorMessage = "直播状态刷新失败，请重试",
                            )
                        }
                    }
                }
            }
        }
    }
}
