/*
 * Builds the live-room screen state for each room phase (session changed, live, replay or ended,
 * waiting) and keeps the explaining and bubbling goods slots in step with goods events. Each phase
 * is a snapshot that copies the current state and resets only the fields that phase owns. Async
 * goods reloads capture `roomTransitionId` and compare it again afterwards, so stale results are
 * dropped. The expected goods ids are checked the same way. Replay refreshes are guarded by
 * `replayRefreshRevision`, which `invalidateReplayRefresh` bumps to outdate any pending refresh.
 */
package com.garderex.userapp.feature.live

import com.garderex.userapp.core.mvi.MviViewModel
import com.garderex.userapp.core.platform.AppLifecycleState
import com.garderex.userapp.domain.model.ChatMessageType
import com.garderex.userapp.domain.model.RoomDetail
import com.garderex.userapp.domain.usecase.GetShareInfoUseCase
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.StateFlow

/**
 * `lifecycleState` is read only when a live snapshot is built, to set `isAppForeground`; every
 * other snapshot forces it to false.
 */
class LiveRoomViewModel(
    private val lifecycleState: StateFlow<AppLifecycleState>,
    private val explainingNotice: LiveExplainingNotice,
    private val getShareInfo: GetShareInfoUseCase,
) : MviViewModel<LiveRoomState, LiveRoomEvent, LiveRoomEffect>(LiveRoomState()) {

    /**
     * Cancelled and cleared by `invalidateReplayRefresh`.
     */
    private var replayRefreshJob: Job? = null
    private var currentRoomId = 0L
    /**
     * Captured before async work and passed with the room id to `isCurrentTransition`, so results
     * from an earlier room or transition are discarded.
     */
    private var roomTransitionId = 0L
    /**
     * A replay refresh is current only while this still equals the revision it captured.
     */
    private var replayRefreshRevision = 0L
    /**
     * The expected goods ids use 0 for none. They are kept apart from the displayed goods so
     * `liveSnapshot` can look the goods up again by id when interaction state is kept.
     */
    private var expectedExplainingGoodsId = 0L
    private var expectedBubblingGoodsId = 0L

    /**
     * Clears playback, panels, share info, floating likes and the replay URL. Fields not named
     * here, such as goods and messages, carry over unchanged from `state`.
     */
    private fun RoomDetail.sessionChangedSnapshot(state: LiveRoomState) = state.copy(
        loadState = RoomLoadState.SessionChanged,
        room = room,
        anchorName = anchorNickname,
        anchorAvatar = anchorAvatar,
        replayUrl = "",
        isReplayRefreshing = false,
        isGoodsLoading = false,
        goodsLoadError = null,
        isBuffering = false,
        isPlaybackActive = false,
        isAppForeground = false,
        isLiveStalled = false,
        playbackError = null,
        isReconnecting = false,
        goodsPanelOpen = false,
        emojiPanelOpen = false,
        shareInfo = null,
        floatingLikes = emptyList(),
    )

    // resetInteraction drops goods, chat and panel state; restartPlayback makes the player reload the stream.
    private fun RoomDetail.liveSnapshot(
        state: LiveRoomState,
        resetInteraction: Boolean = true,
        restartPlayback: Boolean = false,
    ) = state.copy(
        loadState = RoomLoadState.Success,
        room = room,
        onlineCount = onlineCount,
        totalViews = totalViews,
        anchorName = anchorNickname,
        anchorAvatar = anchorAvatar,
        explainingGoods = if (resetInteraction) null else state.goods.firstOrNull { it.id == expectedExplainingGoodsId },
        bubblingGoods = if (resetInteraction) null else state.goods.firstOrNull { it.id == expectedBubblingGoodsId },
        replayUrl = replayUrl,
        isReplayRefreshing = false,
        featuredDismissed = if (resetInteraction) false else state.featuredDismissed,
        goods = if (resetInteraction) emptyList() else state.goods,
        isGoodsLoading = if (resetInteraction) false else state.isGoodsLoading,
        goodsLoadError = if (resetInteraction) null else state.goodsLoadError,
        messages = if (resetInteraction) emptyList() else state.messages,
        isPlaybackActive = if (resetInteraction) false else state.isPlaybackActive,
        isAppForeground = lifecycleState.value != AppLifecycleState.BACKGROUND,
        livePlaybackRevision = if (restartPlayback) state.livePlaybackRevision + 1 else state.livePlaybackRevision,
        isLiveStalled = false,
        playbackError = null,
        goodsPanelOpen = if (resetInteraction) false else state.goodsPanelOpen,
        emojiPanelOpen = if (resetInteraction) false else state.emojiPanelOpen,
        shareInfo = if (resetInteraction) null else state.shareInfo,
        floatingLikes = if (resetInteraction) emptyList() else state.floatingLikes,
    )

    /**
     * `replayAvailable` picks Replay or Ended. Only Replay bumps `replayPlaybackRevision`, which
     * makes the player load the replay again.
     */
    private fun RoomDetail.replaySnapshot(
        state: LiveRoomState,
        replayAvailable: Boolean,
        replayRetryRevision: Long? = null,
        sessionUpdated: Boolean = false,
    ) = state.copy(
        loadState = if (replayAvailable) RoomLoadState.Replay else RoomLoadState.Ended,
        room = room,
        anchorName = anchorNickname,
        anchorAvatar = anchorAvatar,
        replayUrl = replayUrl,
        replayPlaybackRevision = if (replayAvailable) state.replayPlaybackRevision + 1 else state.replayPlaybackRevision,
        isReplayRefreshing = false,
        isGoodsLoading = false,
        goodsLoadError = null,
        isBuffering = false,
        isPlaybackActive = false,
        isAppForeground = false,
        isLiveStalled = false,
        playbackError = null,
        isReconnecting = false,
        goodsPanelOpen = false,
        emojiPanelOpen = false,
        shareInfo = null,
        snackMessage = when {
            // A null `replayRetryRevision` means this is not a retry, so any existing snack is
            // kept. On a retry, a changed session wins over a blank URL, and a usable URL clears
            // the snack.
            replayRetryRevision == null -> state.snackMessage
            sessionUpdated -> "直播场次已更新，请重新选择回放"
            replayUrl.isBlank() -> "回放尚未生成"
            else -> null
        },
        floatingLikes = emptyList(),
    )

    /**
     * Unlike the replay snapshot, this leaves `isBuffering` and `isReconnecting` as they were.
     */
    private fun waitingSnapshot(detail: RoomDetail, state: LiveRoomState) = state.copy(
        loadState = RoomLoadState.Waiting,
        room = detail.room,
        anchorName = detail.anchorNickname,
        anchorAvatar = detail.anchorAvatar,
        replayUrl = detail.replayUrl,
        isReplayRefreshing = false,
        isGoodsLoading = false,
        goodsLoadError = null,
        isPlaybackActive = false,
        isAppForeground = false,
        isLiveStalled = false,
        playbackError = null,
        goodsPanelOpen = false,
        emojiPanelOpen = false,
        shareInfo = null,
        floatingLikes = emptyList(),
    )

    /**
     * A plain refresh (null revision) counts as current only outside Replay, so it never
     * overwrites a replay screen; a retry needs the full replay check.
     */
    private fun isRoomRefreshStateCurrent(
        roomId: Long,
        transitionId: Long,
        replayRetryRevision: Long?,
    ): Boolean = if (replayRetryRevision == null) {
        currentState.loadState !is RoomLoadState.Replay
    } else {
        isCurrentReplayRefresh(roomId, transitionId, replayRetryRevision)
    }

    /**
     * Every condition must hold. For example, a retry that captured revision 3 fails once
     * `invalidateReplayRefresh` has raised the counter to 4.
     */
    private fun isCurrentReplayRefresh(
        roomId: Long,
        transitionId: Long,
        replayRetryRevision: Long?,
    ): Boolean = replayRetryRevision != null &&
        replayRefreshRevision == replayRetryRevision &&
        isCurrentTransition(roomId, transitionId) &&
        currentState.loadState is RoomLoadState.Replay &&
        currentState.isReplayRefreshing

    /**
     * The revision is raised before the cancel, so a refresh that still completes after `cancel`
     * fails `isCurrentReplayRefresh`.
     */
    private fun invalidateReplayRefresh() {
        replayRefreshRevision += 1
        replayRefreshJob?.cancel()
        replayRefreshJob = null
    }

    /**
     * Tracks the goods currently being explained. A non-positive id clears it. Goods already in
     * the local list are shown at once with a chat notice; otherwise the goods are reloaded first.
     */
    private fun onExplainingChanged(goodsId: Long) {
        // The notice helper receives the raw id, including non-positive ones, before filtering.
        explainingNotice.onEvent(goodsId)
        val expectedGoodsId = goodsId.takeIf { it > 0L }
        // The id is stored before any early return, so a reload still in flight can see that a
        // newer event replaced it.
        expectedExplainingGoodsId = expectedGoodsId ?: 0L
        if (goodsId <= 0L) {
            updateState { it.copy(explainingGoods = null) }
            return
        }
        val local = currentState.goods.firstOrNull { it.id == goodsId }
        if (local != null) {
            updateState { it.copy(explainingGoods = local) }
            // Only this local-hit path appends the chat notice; the reload path below does not.
            appendExplainingNotice()
            return
        }
        val transitionId = roomTransitionId
        updateState { it.copy(explainingGoods = null) }
        // The room id is read when the coroutine runs, while the transition id was captured before
        // launch.
        launch(dispatchers.io) {
            val roomId = currentRoomId
            reloadGoods(roomId, transitionId)
            // If event 5 is followed by event 7, the reload started for 5 finishes with the
            // expected id at 7 and its result is dropped.
            if (!isCurrentTransition(roomId, transitionId) || expectedExplainingGoodsId != goodsId) return@launch
            // If the goods are still missing after the reload, `explainingGoods` stays null.
            currentState.goods
                .firstOrNull { it.id == goodsId }
                ?.let { updateState { s -> s.copy(explainingGoods = it) } }
        }
    }

    private fun appendExplainingNotice() {
        // A null result from `consume` means no chat message is added; it reads the slot that was
        // just set.
        val content = explainingNotice.consume(currentState.explainingGoods) ?: return
        appendMessage(systemMsg(ChatMessageType.EXPLAINING, content))
    }

    /**
     * Tracks which goods should be in the bubbling slot. Goods missing from the local list
     * are looked up again after a goods reload.
     */
    private fun onBubblingChanged(goodsId: Long) {
        // Every bubbling change also resets `featuredDismissed`, including a clear.
        expectedBubblingGoodsId = goodsId.takeIf { it > 0L } ?: 0L
        if (goodsId <= 0L) {
            updateState { it.copy(bubblingGoods = null, featuredDismissed = false) }
            return
        }
        // Unlike the explaining path, the room id here is captured before launch.
        val roomId = currentRoomId
        currentState.goods.firstOrNull { it.id == goodsId }?.let {
            updateState { s -> s.copy(bubblingGoods = it, featuredDismissed = false) }
            return
        }
        val transitionId = roomTransitionId
        updateState { it.copy(bubblingGoods = null, featuredDismissed = false) }
        launch(dispatchers.io) {
            reloadGoods(roomId, transitionId)
            // A room transition or a newer bubbling event drops this reload's result.
            if (!isCurrentTransition(roomId, transitionId) || expectedBubblingGoodsId != goodsId) return@launch
            currentState.goods.firstOrNull { it.id == goodsId }
                ?.let { updateState { s -> s.copy(bubblingGoods = it, featuredDismissed = false) } }
        }
    }

}
