/*
 * Drives the live room screen: entering a room by route or by swiping, tearing down the previous
 * room's realtime, playback and request state, and loading the new room on the IO dispatcher.
 * Every entry bumps roomTransitionId, and async work checks its room id and transition id before
 * writing state, so results from an abandoned room are dropped. After a room loads, loadNeighbors
 * fills previousRoom and nextRoom, falling back to the room list, and publishRoomNeighbors starts
 * preview loads so a swipe can show the neighbor at once.
 */
package com.garderex.userapp.feature.live

import com.garderex.userapp.core.mvi.MviViewModel
import com.garderex.userapp.core.network.ApiResult
import com.garderex.userapp.domain.model.LiveRoom
import com.garderex.userapp.domain.model.LiveRoomStatus
import com.garderex.userapp.domain.model.RoomListQuery
import com.garderex.userapp.domain.repository.LiveChatWebSocket
import com.garderex.userapp.domain.repository.LiveRoomRepository
import com.garderex.userapp.domain.usecase.GetRoomNeighborsUseCase
import kotlinx.coroutines.Job
import java.util.Locale

class LiveRoomViewModel(
    private val repository: LiveRoomRepository,
    private val webSocket: LiveChatWebSocket,
    private val getRoomNeighbors: GetRoomNeighborsUseCase = GetRoomNeighborsUseCase(repository),
) : MviViewModel<LiveRoomState, LiveRoomEvent, LiveRoomEffect>(LiveRoomState()) {
    /**
     * Id of the room being entered or shown; 0 until the first entry, and compared against routes
     * and swipe targets to skip re-entering the same room.
     */
    private var currentRoomId = 0L
    private var expectedBubblingGoodsId = 0L
    private var expectedExplainingGoodsId = 0L
    /**
     * Session id the route asked for; 0 means no expectation, which isExpectedSessionMismatch
     * treats as never mismatching.
     */
    private var expectedRoomSessionId = 0L
    private var passiveRoomPollJob: Job? = null
    private var replayRefreshConsumedSinceLastStart = false
    /**
     * Only ever incremented, once per enterRoom; async work holding an older value is stale.
     */
    private var roomTransitionId = 0L
    private var roomTransitionJob: Job? = null
    /**
     * Reads the room lazily through the lambda, so it always sees the state at call time rather
     * than at construction.
     */
    private val previewLoader = LiveRoomPreviewLoader(
        scope = this,
        dispatcher = dispatchers.io,
        getCurrentRoom = { getCurrentState().room },
    )
    private var currentShareCode = ""
    private var clientSessionId = ""
    private val explainingNotice = LiveExplainingNotice()
    private val pendingMemberBanByUserId = mutableMapOf<Long, PendingMemberBan>()
    private val playbackSessionCoordinator = LivePlaybackSessionCoordinator()

    /**
     * Events that only make sense inside a live room; chat, goods, orders, share, customer service
     * and message moderation all appear here.
     */
    private fun LiveRoomEvent.requiresActiveLiveRoom(): Boolean =
        this is LiveRoomEvent.UpdateChatInput ||
            this == LiveRoomEvent.SendChat ||
            this is LiveRoomEvent.TapLike ||
            this == LiveRoomEvent.OpenGoodsPanel ||
            this == LiveRoomEvent.OpenGoldBarMall ||
            this is LiveRoomEvent.UpdateGoodsSearch ||
            this == LiveRoomEvent.RetryGoods ||
            this == LiveRoomEvent.OpenOrders ||
            this == LiveRoomEvent.OpenCart ||
            this == LiveRoomEvent.ToggleEmojiPanel ||
            this is LiveRoomEvent.InsertEmoji ||
            this is LiveRoomEvent.OpenGoodsDetail ||
            this is LiveRoomEvent.AddCartGoods ||
            this is LiveRoomEvent.BuyGoods ||
            this == LiveRoomEvent.RetryProductDetail ||
            this is LiveRoomEvent.OpenProductSpec ||
            this is LiveRoomEvent.SelectProductAttr ||
            this is LiveRoomEvent.ChangeProductQuantity ||
            this == LiveRoomEvent.ConfirmProductAction ||
            this == LiveRoomEvent.RequestProductMaterialTopUp ||
            this == LiveRoomEvent.ConfirmProductMaterialTopUp ||
            this is LiveRoomEvent.PreviewProductImage ||
            this == LiveRoomEvent.DismissFeatured ||
            this == LiveRoomEvent.OpenShare ||
            this == LiveRoomEvent.OpenCustomerService ||
            this is LiveRoomEvent.ReportMessage ||
            this is LiveRoomEvent.BlockMessageSender

    /**
     * switching and previewRoom are passed only by switchRoom; route entries start with no preview
     * and no neighbors.
     */
    private fun enterRoom(
        roomId: Long,
        expectedSessionId: Long = 0L,
        shareCode: String = "",
        switching: Boolean = false,
        previewRoom: LiveRoom? = null,
    ) {
        // A non-positive id ends in an error state before anything is cancelled, so the current
        // room's connections are left as they were.
        if (roomId <= 0L) {
            updateState { copy(loadState = RoomLoadState.Error("直播间不存在")) }
            return
        }
        previewLoader.cancel()
        // Captured before the state is replaced below, since the old room becomes a neighbor and
        // may keep its video id as preview-ready.
        val room = getCurrentState().room
        // The target's preview was already loaded while it was a neighbor.
        val previewReady = switching && previewRoom != null &&
            getCurrentState().previewReadyRoomIds.contains(previewRoom.id)
        // The current live video keeps playing as a preview while the switch runs.
        val keepsCurrentVideo = switching &&
            (getCurrentState().loadState is RoomLoadState.Success || getCurrentState().continuesRoomVideoPreview) &&
            room?.status == LiveRoomStatus.LIVING
        val targetIsNext = getCurrentState().nextRoom?.id == roomId
        // Incremented before any cancellation, so a load already past its cancellation point still
        // fails the transition check.
        val transitionId = ++roomTransitionId
        roomTransitionJob?.cancel()
        invalidateRealtimeRetry()
        invalidateReplayRefresh()
        cancelPendingMessageBackfill()
        passiveRoomPollJob?.cancel()
        invalidateGoodsRequests()
        invalidateShareRequest()
        cancelPendingChat()
        resetPendingLikes()
        playbackSessionCoordinator.reset(true)
        webSocket.disconnect()
        currentRoomId = roomId
        pendingMemberBanByUserId.clear()
        // Non-positive ids collapse to 0, the no-expectation value.
        expectedRoomSessionId = expectedSessionId.takeIf { it > 0L } ?: 0L
        // Normalized once here, so a code like " ab12 " is stored as "AB12".
        currentShareCode = shareCode.trim().uppercase(Locale.ROOT)
        clientSessionId = newClientSessionId()
        expectedExplainingGoodsId = 0L
        explainingNotice.reset()
        expectedBubblingGoodsId = 0L
        replayRefreshConsumedSinceLastStart = false
        updateState {
            // A fresh state drops everything of the old room; only the chat ban, user id and
            // blocked users are carried over from the current state.
            LiveRoomState(
                loadState = RoomLoadState.Loading,
                room = previewRoom,
                previousRoom = if (switching && targetIsNext) room else null,
                nextRoom = if (switching && !targetIsNext) room else null,
                isRoomSwitching = switching,
                previewReadyRoomIds = buildSet {
                    if (previewReady) add(roomId)
                    if (keepsCurrentVideo && room != null) add(room.id)
                },
                isChatBanned = isChatBanned,
                currentUserId = currentUserId,
                blockedUserIds = blockedUserIds,
            )
        }
        // Stored so the next enterRoom can cancel it before starting its own load.
        roomTransitionJob = launch(dispatchers.io) {
            loadRoom(roomId, transitionId, switching)
        }
    }

    private fun enterRouteRoom(roomId: Long, expectedSessionId: Long, shareCode: String) {
        // A route to the room already entered is ignored when it names no session or the loaded
        // session, or, before the room has loaded (session 0), when it repeats the expected
        // session. Room 7 on session 30 with a route for session 31 reloads.
        if (roomId > 0L && roomId == currentRoomId) {
            val routeSessionId = expectedSessionId.takeIf { it > 0L } ?: 0L
            val currentSessionId = getCurrentState().room?.currentSessionId ?: 0L
            val sameSession = routeSessionId == 0L || routeSessionId == currentSessionId
            val pendingSameSession = currentSessionId == 0L && routeSessionId == expectedRoomSessionId
            if (sameSession || pendingSameSession) {
                return
            }
        }
        enterRoom(roomId, expectedSessionId, shareCode)
    }

    private fun switchRoom(target: LiveRoom?) {
        // Ignored while canSwipeRooms is false or when the target is the current room.
        if (target != null && target.id > 0L && target.id != currentRoomId && getCurrentState().canSwipeRooms) {
            enterRoom(target.id, 0L, "", true, target)
        }
    }

    /**
     * True only when both ids are positive and differ: expected 12 and actual 13 gives true,
     * expected 0 always gives false.
     */
    internal fun isExpectedSessionMismatch(actualSessionId: Long): Boolean {
        val expectedRoomSessionId = this.expectedRoomSessionId
        return expectedRoomSessionId > 0L && actualSessionId > 0L && actualSessionId != expectedRoomSessionId
    }

    internal fun loadNeighbors(roomId: Long, transitionId: Long) {
        launch(dispatchers.io) {
            val result = getRoomNeighbors(roomId)
            // On failure the switching flag is cleared only if this transition is still current,
            // so a stale failure cannot end a newer switch.
            if (result !is ApiResult.Success) {
                if (isCurrentTransition(roomId, transitionId)) {
                    updateState { copy(isRoomSwitching = false) }
                }
                return@launch
            }
            if (!isCurrentTransition(roomId, transitionId)) {
                return@launch
            }
            // The nearest rooms are the last of the previous list and the first of the next list;
            // they are published right away, before any fallback.
            var previous = result.data.previous.lastOrNull()
            var next = result.data.next.firstOrNull()
            publishRoomNeighbors(roomId, transitionId, previous, next)
            // Fall back to the room list when a neighbor is missing: the first page gives the
            // next room, the last page gives the previous one.
            if (previous == null || next == null) {
                // First page of up to 100 rooms; the current room is excluded when picking a
                // neighbor.
                val firstPage = repository.getRoomList(RoomListQuery(page = 1, pageSize = 100))
                if (firstPage is ApiResult.Success) {
                    val data = firstPage.data
                    if (next == null) {
                        next = data.items.firstOrNull { it.id != roomId }
                    }
                    if (previous == null) {
                        val total = data.total
                        val items = when {
                            !data.hasMore -> data.items
                            total != null -> {
                                // Last page by ceiling division: total 250 gives (249) / 100 + 1 =
                                // 3, total 100 gives 1.
                                val lastPage = (total - 1) / 100 + 1
                                val lastPageResult = repository.getRoomList(RoomListQuery(page = lastPage, pageSize = 100))
                                (lastPageResult as? ApiResult.Success)?.data?.items ?: emptyList()
                            }
                            else -> emptyList()
                        }
                        // Without hasMore the first page is the whole list; without a total no
                        // previous room can be found and it stays null.
                        previous = items.lastOrNull { it.id != roomId }
                    }
                }
            }
            // The list calls are slow, so the transition is checked again before the second
            // publish.
            if (!isCurrentTransition(roomId, transitionId)) {
                return@launch
            }
            publishRoomNeighbors(roomId, transitionId, previous, next)
        }
    }

    private fun publishRoomNeighbors(roomId: Long, transitionId: Long, previous: LiveRoom?, next: LiveRoom?) {
        if (!isCurrentTransition(roomId, transitionId)) {
            return
        }
        updateState {
            // Keeps the current neighbor when it is the same room and its preview is already loaded.
            fun enriched(fresh: LiveRoom?, current: LiveRoom?): LiveRoom? =
                if (fresh != null && (current == null || fresh.id != current.id || !previewReadyRoomIds.contains(fresh.id))) {
                    fresh
                } else {
                    current
                }
            copy(
                previousRoom = enriched(previous, previousRoom),
                nextRoom = enriched(next, nextRoom),
            )
        }
        // Read after updateState, so the neighbors are the merged ones and only those without a
        // ready preview are loaded.
        val neighbors = listOfNotNull(getCurrentState().previousRoom, getCurrentState().nextRoom)
        previewLoader.load(
            neighbors.filter { !getCurrentState().previewReadyRoomIds.contains(it.id) },
            transitionId,
        ) { preview ->
            if (isCurrentTransition(roomId, transitionId)) {
                // The preview replaces whichever slot still holds that id and marks it ready; a
                // neighbor changed since the load started keeps its room.
                updateState {
                    copy(
                        previousRoom = if (previousRoom?.id == preview.id) preview else previousRoom,
                        nextRoom = if (nextRoom?.id == preview.id) preview else nextRoom,
                        previewReadyRoomIds = previewReadyRoomIds + preview.id,
                    )
                }
            }
        }
    }
}
