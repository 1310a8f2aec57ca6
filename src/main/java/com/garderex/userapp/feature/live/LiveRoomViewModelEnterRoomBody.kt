/*
 * Enters a live room for one transition and drops out whenever a newer transition has taken over,
 * which each `isCurrentTransition` check after a suspension point detects. A viewer-context fetch
 * starts first and runs alongside the rest. The live session token is then fetched and checked,
 * the app session is bound, and the room detail is loaded. The detail decides one of three paths:
 * a session mismatch, an ended room, or a scheduled or living room. Only the last path starts
 * goods and metal-price loads, connects the websocket, and hands off to `finishEnterRoom`, which
 * applies the viewer identity.
 */
package com.garderex.userapp.feature.live

import com.garderex.userapp.core.network.ApiResult
import com.garderex.userapp.core.platform.AppLifecycleState
import com.garderex.userapp.domain.model.LiveRoomStatus
import com.garderex.userapp.domain.model.LiveSession
import com.garderex.userapp.domain.model.RoomDetail
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.async

/**
 * When `switching` is true, neighbours are loaded before any network call; otherwise they are
 * loaded only after the detail shows an ended, scheduled or living room.
 */
internal suspend fun LiveRoomViewModel.enterRoomBody(roomId: Long, transitionId: Long, switching: Boolean, scope: CoroutineScope) {
    if (switching) {
        loadNeighbors(roomId, transitionId)
    }
    // Started early so the viewer lookup overlaps the session and detail requests. Each failure
    // path below that reaches its cancel call stops it.
    val viewerDeferred = scope.async { loadViewerContext(roomId, transitionId) }

    val sessionResult: ApiResult<LiveSession> = getLiveSession(false)
    var sessionToken: String = when (sessionResult) {
        is ApiResult.Success -> sessionResult.data.token
        is ApiResult.Error -> {
            // The error state is written only for the current transition, but the viewer job is
            // cancelled and the function returns either way.
            if (isCurrentTransition(roomId, transitionId)) {
                updateState {
                    it.copy(
                        loadState = RoomLoadState.Error(sessionResult.message),
                        isSwitchingRoom = false
                    )
                }
            }
            viewerDeferred.cancel()
            return
        }
        is ApiResult.NetworkError -> {
            if (isCurrentTransition(roomId, transitionId)) {
                updateState {
                    it.copy(
                        loadState = RoomLoadState.Error("直播授权失败，请检查网络后重试"),
                        isSwitchingRoom = false
                    )
                }
            }
            viewerDeferred.cancel()
            return
        }
        else -> {
            if (isCurrentTransition(roomId, transitionId)) {
                updateState {
                    it.copy(
                        loadState = RoomLoadState.Error("直播授权失败，请重试"),
                        isSwitchingRoom = false
                    )
                }
            }
            viewerDeferred.cancel()
            return
        }
    }
    // A transition superseded while the token was loading stops here without touching state.
    if (!isCurrentTransition(roomId, transitionId)) return

    // A `Success` carrying a blank token is treated like an authorization failure.
    if (sessionToken.isBlank()) {
        updateState { it.copy(loadState = RoomLoadState.Error("直播授权失败，请重试"), isSwitchingRoom = false) }
        viewerDeferred.cancel()
        return
    }
    // A `false` result ends entry here; this function writes no state for that case.
    if (!bindObservedAppSessionIfAvailable(roomId, transitionId)) {
        viewerDeferred.cancel()
        return
    }
    // The token is stored before the detail request, so state holds it even if the detail fails.
    updateState { it.copy(liveToken = sessionToken) }

    val detailResult = getRoomDetail(roomId)
    val detail: RoomDetail = when (detailResult) {
        is ApiResult.Success -> detailResult.data
        is ApiResult.Error -> {
            // Unlike the session error branches, a stale transition here returns before any state
            // write or cancel.
            if (!isCurrentTransition(roomId, transitionId)) return
            updateState {
                it.copy(
                    loadState = RoomLoadState.Error(detailResult.message),
                    isSwitchingRoom = false
                )
            }
            viewerDeferred.cancel()
            return
        }
        is ApiResult.NetworkError -> {
            if (!isCurrentTransition(roomId, transitionId)) return
            updateState {
                it.copy(
                    loadState = RoomLoadState.Error("网络异常，请重试"),
                    isSwitchingRoom = false
                )
            }
            viewerDeferred.cancel()
            return
        }
        else -> {
            if (!isCurrentTransition(roomId, transitionId)) return
            updateState {
                it.copy(
                    loadState = RoomLoadState.Error("加载失败"),
                    isSwitchingRoom = false
                )
            }
            viewerDeferred.cancel()
            return
        }
    }
    if (!isCurrentTransition(roomId, transitionId)) return

    // Fetch the session token again; keep the previous one if that fails.
    val refreshedSessionToken = (getLiveSession(false) as? ApiResult.Success)?.data?.token
        ?: sessionToken
    // The token is fetched a second time with `force = false`. Any non-`Success` result falls back
    // to the first token, so `sessionToken` is never blank here.
    sessionToken = refreshedSessionToken
    updateState { it.copy(liveToken = sessionToken) }

    // On an unexpected session, the room and anchor are shown with `replayUrl` cleared. No
    // polling, websocket or goods load follows.
    if (isExpectedSessionMismatch(detail.room.currentSessionId)) {
        updateState {
            it.copy(
                loadState = RoomLoadState.SessionChanged,
                room = detail.room,
                isSwitchingRoom = false,
                anchorNickname = detail.anchorNickname,
                anchorAvatar = detail.anchorAvatar,
                replayUrl = ""
            )
        }
        loadAnchorFollowAndBalance(detail.room.anchorMemberId, roomId, transitionId)
        viewerDeferred.cancel()
        return
    }

    // For an ended room, the expected goods ids are recorded and the replay URL is shown. Passive
    // polling is the only ongoing work started.
    if (detail.room.status == LiveRoomStatus.ENDED) {
        expectedExplainingGoodsId = detail.explainingGoods?.id ?: 0L
        expectedBubblingGoodsId = detail.bubblingGoods?.id ?: 0L
        updateState {
            it.copy(
                loadState = RoomLoadState.Ended,
                room = detail.room,
                isSwitchingRoom = false,
                anchorNickname = detail.anchorNickname,
                anchorAvatar = detail.anchorAvatar,
                replayUrl = detail.replayUrl
            )
        }
        loadAnchorFollowAndBalance(detail.room.anchorMemberId, roomId, transitionId)
        if (!switching) {
            loadNeighbors(roomId, transitionId)
        }
        startPassiveRoomPolling(roomId, transitionId)
        viewerDeferred.cancel()
        return
    }

    // A missing goods item records 0L. The state's goods fields are set to null below while these
    // expected ids are kept.
    expectedExplainingGoodsId = detail.explainingGoods?.id ?: 0L
    expectedBubblingGoodsId = detail.bubblingGoods?.id ?: 0L
    // `SCHEDULED` maps to `Waiting`; every other non-ended status maps to `Success`.
    val nextLoadState = if (detail.room.status == LiveRoomStatus.SCHEDULED) RoomLoadState.Waiting else RoomLoadState.Success
    // Video is wanted only when the room is `LIVING` and the app is not in the background. The
    // room id is removed from `previewReadyRoomIds`, and the first-frame and playback-error flags
    // are reset.
    updateState {
        it.copy(
            loadState = nextLoadState,
            room = detail.room,
            isSwitchingRoom = false,
            previewReadyRoomIds = it.previewReadyRoomIds - roomId,
            onlineCount = detail.onlineCount,
            totalViews = detail.totalViews,
            anchorNickname = detail.anchorNickname,
            anchorAvatar = detail.anchorAvatar,
            explainingGoods = null,
            bubblingGoods = null,
            replayUrl = detail.replayUrl,
            isLivePlaybackAllowed = detail.room.status == LiveRoomStatus.LIVING && lifecycleState.value != AppLifecycleState.BACKGROUND,
            isBuffering = false,
            livePlaybackRefreshError = null
        )
    }
    loadAnchorFollowAndBalance(detail.room.anchorMemberId, roomId, transitionId)
    if (!switching) {
        loadNeighbors(roomId, transitionId)
    }
    // Only scheduled rooms are polled here. Scheduled and living rooms both get the websocket
    // connection below.
    if (detail.room.status == LiveRoomStatus.SCHEDULED) {
        startPassiveRoomPolling(roomId, transitionId)
    }

    // Goods and metal prices load in the caller's scope at the same time as the websocket connect.
    // They are awaited at the end of `finishEnterRoom`.
    val goodsDeferred = scope.async { loadRoomGoods(this@enterRoomBody, roomId, transitionId) }
    val metalDeferred = scope.async { loadRoomMetalPrices(this@enterRoomBody, roomId, transitionId) }

    connectWs(roomId, sessionToken)

    // Reads `currentState` after `connectWs`, so the heartbeat starts only if the load state is
    // still `Success` at that moment.
    if (currentState.loadState is RoomLoadState.Success) {
        playbackSessionCoordinator.startHeartbeat()
    }

    // A null viewer context ends entry here. The goods and metal jobs are neither awaited nor
    // cancelled.
    val viewerContext = viewerDeferred.await() ?: return
    finishEnterRoom(roomId, transitionId, viewerContext, goodsDeferred, metalDeferred)
}

/**
 * Completes entry once the viewer identity is known. If the app session binding no longer matches
 * that identity, the room is suspended with a re-entry message instead.
 */
private suspend fun LiveRoomViewModel.finishEnterRoom(
    roomId: Long,
    transitionId: Long,
    viewerContext: LiveRoomViewModel.ViewerContext,
    goodsDeferred: Deferred<*>,
    metalDeferred: Deferred<*>,
) {
    if (!isCurrentTransition(roomId, transitionId)) return
    if (!isCurrentAppSessionBinding(viewerContext.identity)) {
        suspendRoomAfterAppSessionChange("登录状态已变化，请重新进入直播间")
        return
    }

    val userId = viewerContext.identity.userId
    val blockedUserIds = viewerContext.blockedUserIds
    // Messages already received are filtered again using the new user id and block list.
    updateState {
        it.copy(
            currentUserId = userId,
            blockedUserIds = blockedUserIds,
            messages = it.messages.filterNot { message -> message.isBlockedFor(userId, blockedUserIds) }
        )
    }

    // Any pending ban is applied only after `currentUserId` has been set.
    applyPendingMemberBan(userId, roomId, transitionId)

    // Suspends until both background loads finish. Their results are discarded, since the
    // parameters are typed `Deferred<*>`.
    goodsDeferred.await()
    metalDeferred.await()
}
