/*
 * Turns realtime WebSocket events into live-room state and tears the room down when the connection
 * is kicked or the app login changes. handleWsEvent filters each event by load state, room id,
 * playback synchronization and room session before acting on it. Background work it launches
 * captures currentRoomId and roomTransitionId first. appSessionBindingState keeps the identity the
 * app last reported apart from the identity the room was bound to, and changes it with
 * compare-and-set loops. Both teardown paths bump roomTransitionId, cancel jobs and pending
 * requests, stop the heartbeat and disconnect the socket, but only the session-change path clears
 * the room's data.
 */
package com.garderex.userapp.feature.live

import com.garderex.userapp.core.mvi.MviViewModel
import com.garderex.userapp.domain.model.ChatMessageType
import com.garderex.userapp.domain.model.LiveRoomStatus
import com.garderex.userapp.domain.repository.LiveChatWebSocket
import com.garderex.userapp.domain.repository.WsEvent
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update

class LiveRoomViewModel(
    internal val webSocket: LiveChatWebSocket,
    private val previewLoader: LiveRoomPreviewLoader,
    internal val playbackSessionCoordinator: LivePlaybackSessionCoordinator
) : MviViewModel<LiveRoomState, LiveRoomEvent, LiveRoomEffect>() {

    /**
     * A value of zero or less means no room is open, and handleWsEvent and
     * suspendRoomAfterAppSessionChange return early in that case.
     */
    internal var currentRoomId = 0L
    /**
     * Both teardown paths increment this, so a copy captured before a teardown no longer equals
     * the current value.
     */
    private var roomTransitionId = 0L
    /**
     * hasObserved stays false until the first onAppSessionObserved call; observedIdentity is the
     * latest reported login, boundIdentity the one the open room was bound to.
     */
    private val appSessionBindingState = MutableStateFlow(AppSessionBindingState())

    private var replayRefreshConsumedSinceLastStart = false

    private var roomTransitionJob: Job? = null

    private var passiveRoomPollJob: Job? = null

    private var currentShareCode = ""

    private var clientSessionId = ""

    internal var expectedExplainingGoodsId = 0L

    internal var expectedBubblingGoodsId = 0L

    /**
     * Cleared when the app session changes but kept after a kick.
     */
    private val pendingMemberBanByUserId = mutableMapOf<Long, PendingMemberBan>()

    internal fun handleWsEvent(event: WsEvent) {
        if (currentRoomId <= 0L || !currentState.acceptsRealtimeEvent(event)) return
        val eventContext = event.context
        // A context room id of zero or less counts as unstamped, so the event is still accepted.
        if (eventContext.roomId > 0L && eventContext.roomId != currentRoomId) return
        // While the playback session is synchronizing, only price, heartbeat,
        // room-status and kick events are handled.
        if (playbackSessionCoordinator.isSessionSynchronizing &&
            event !is WsEvent.GoldPrice &&
            event !is WsEvent.WatchHeartbeatAck &&
            event !is WsEvent.RoomStatus &&
            event !is WsEvent.Kicked
        ) return

        // Drop events stamped with a different session of this room.
        if (event !is WsEvent.RoomStatus && event !is WsEvent.WatchHeartbeatAck) {
            val currentRoom = currentState.room
            val activeSessionId = currentRoom?.currentSessionId ?: 0L
            // Zero on either side means the session is unknown and the event passes; for example
            // event session 8 against active session 7 is dropped, while 0 against 7 passes.
            if (
                eventContext.roomSessionId > 0L &&
                activeSessionId > 0L &&
                eventContext.roomSessionId != activeSessionId
            ) {
                return
            }
        }

        when (event) {
            is WsEvent.Chat -> {
                // The pending chat is confirmed before the message is appended to the list.
                confirmPendingWebSocketChat(event)
                appendMessage(event.message)
            }
            is WsEvent.UserJoin -> {
                appendMessage(systemMsg(ChatMessageType.USER_JOIN, "${event.nickname} 进入直播间"))
            }
            is WsEvent.UserLeave -> Unit
            is WsEvent.Like -> showRemoteLikeBurst(event)
            is WsEvent.OnlineCount -> updateState { copy(onlineCount = event.count) }
            is WsEvent.WatchHeartbeatAck -> {
                playbackSessionCoordinator.onHeartbeatAck(event.roomSessionId)
            }
            is WsEvent.RoomStatus -> {
                // RoomStatus carries its own room id, checked on top of the context check above.
                if (event.roomId > 0L && event.roomId != currentRoomId) return
                val activeSessionId = currentState.room?.currentSessionId ?: 0L
                // Non-null only in Replay; for example Replay with session 5 gives 5, while
                // Success gives null.
                val replaySessionId = activeSessionId.takeIf { currentState.loadState is RoomLoadState.Replay }
                when (event.status) {
                    LiveRoomStatus.LIVING.code -> {
                        refreshLivingRoom(event.roomSessionId, replaySessionId)
                    }
                    LiveRoomStatus.ENDED.code -> {
                        // A snapshot refresh happens only outside replay and when the ended
                        // session matches the active one or either id is unknown; ended session 9
                        // against active session 7 is ignored.
                        if (replaySessionId == null &&
                            (event.roomSessionId <= 0L || activeSessionId <= 0L || event.roomSessionId == activeSessionId)
                        ) {
                            // Room and transition ids are read before launching, so the IO
                            // coroutine works with the values from dispatch time even if a
                            // teardown changes the fields meanwhile.
                            val roomId = currentRoomId
                            val transitionId = roomTransitionId
                            launch(dispatchers.io) {
                                refreshRoomSnapshot(roomId, transitionId)
                            }
                        }
                    }
                }
            }
            is WsEvent.Explaining -> {
                markLiveCommerceEvent()
                onExplainingChanged(event.goodsId)
            }
            is WsEvent.Bubbling -> {
                markLiveCommerceEvent()
                onBubblingChanged(event.goodsId)
            }
            is WsEvent.GoodsChanged -> {
                markLiveCommerceEvent()
                // Captured for the same reason as in the ENDED branch.
                val roomId = currentRoomId
                val transitionId = roomTransitionId
                launch(dispatchers.io) { reloadGoods(roomId, transitionId) }
            }
            is WsEvent.OrderPaid -> {
                appendMessage(systemMsg(ChatMessageType.ORDER_PAID, "${event.nickname} 刚刚购买了 ${event.goodsTitle}"))
            }
            is WsEvent.MemberBanned -> handleMemberBanned(event)
            is WsEvent.GoldPrice -> applyMetalPrices(event.snapshot, replaceEqualTimestamp = true)
            is WsEvent.Kicked -> suspendRoomAfterKick(event.content ?: "您已在其他地方登录")
            is WsEvent.Error -> handleWebSocketError(event.content)
        }
    }

    /**
     * Only rooms that finished loading as live or waiting accept a realtime connection.
     */
    internal fun LiveRoomState.acceptsRealtimeConnection(): Boolean =
        loadState is RoomLoadState.Success || loadState is RoomLoadState.Waiting

    /**
     * Loading, SessionChanged and Error states reject every event.
     */
    private fun LiveRoomState.acceptsRealtimeEvent(event: WsEvent): Boolean {
        return when (loadState) {
            is RoomLoadState.Success -> true
            // A waiting room skips chat, join/leave, like, order and heartbeat events.
            is RoomLoadState.Waiting -> event !is WsEvent.Chat &&
                event !is WsEvent.UserJoin &&
                event !is WsEvent.UserLeave &&
                event !is WsEvent.Like &&
                event !is WsEvent.OrderPaid &&
                event !is WsEvent.WatchHeartbeatAck
            // Ended and replay rooms only react to room status changes.
            is RoomLoadState.Ended, is RoomLoadState.Replay -> event is WsEvent.RoomStatus
            is RoomLoadState.Loading,
            is RoomLoadState.SessionChanged,
            is RoomLoadState.Error -> false
        }
    }

    // Tears down the room after this connection was kicked and shows the message as an error.
    private fun suspendRoomAfterKick(message: String) {
        previewLoader.cancel()
        // Unlike the session-change path, this keeps currentRoomId, the share code, the client
        // session id, the expected goods ids and pending bans, and patches state instead of
        // replacing it.
        roomTransitionId += 1L
        roomTransitionJob?.cancel()
        roomTransitionJob = null
        invalidateRealtimeRetry()
        invalidateReplayRefresh()
        replayRefreshConsumedSinceLastStart = false
        cancelPendingMessageBackfill()
        passiveRoomPollJob?.cancel()
        passiveRoomPollJob = null
        invalidateGoodsRequests()
        invalidateShareRequest()
        cancelPendingChat()
        resetPendingLikes()
        playbackSessionCoordinator.stopHeartbeat(sendExit = false)
        playbackSessionCoordinator.cancelSessionProbe()
        // The socket is disconnected only after all jobs and pending requests have been cancelled.
        webSocket.disconnect()
        updateState {
            copy(
                loadState = RoomLoadState.Error(message),
                commentEnabled = false,
                canShare = false,
                isFollowed = false,
                isClaimingCoupon = false,
                isLikeFloodLocked = false,
                messageActionTarget = null
            )
        }
    }

    /**
     * The retry loop repeats until the compare-and-set succeeds, so a boundIdentity written
     * concurrently is not overwritten. The room is then suspended if it is bound to a different
     * identity or if nothing is bound and the app reports no login: bound A and observed B gives
     * the "changed" message, bound null and observed null gives the "expired" message, and bound
     * null and observed A does nothing.
     */
    internal fun onAppSessionObserved(identity: AppSessionIdentity?) {
        val stateFlow = appSessionBindingState
        while (true) {
            val current = stateFlow.value
            if (stateFlow.compareAndSet(
                    current,
                    current.copy(hasObserved = true, observedIdentity = identity)
                )
            ) {
                break
            }
        }
        // Reads the value again after the loop, so a concurrent bind is taken into account.
        val boundIdentity = appSessionBindingState.value.boundIdentity
        if (currentRoomId > 0L &&
            (
                (boundIdentity != null && identity != boundIdentity) ||
                    (boundIdentity == null && identity == null)
                )
        ) {
            suspendRoomAfterAppSessionChange(
                if (identity != null) "登录状态已变化，请重新进入直播间"
                else "登录状态已失效，请重新登录"
            )
        }
    }

    // Returns true while no app session has been observed yet.
    internal fun bindObservedAppSessionIfAvailable(roomId: Long, transitionId: Long): Boolean {
        val state = appSessionBindingState.value
        if (!state.hasObserved) return true
        val observed = state.observedIdentity
        // No observed identity means logged out; the room is suspended only if this transition is
        // still current, and false is returned either way.
        if (observed == null) {
            if (isCurrentTransition(roomId, transitionId)) {
                suspendRoomAfterAppSessionChange("登录状态已失效，请重新登录")
            }
            return false
        }
        return bindRoomToAppSession(observed, roomId, transitionId)
    }

    internal fun bindRoomToAppSession(
        identity: AppSessionIdentity,
        roomId: Long,
        transitionId: Long
    ): Boolean {
        // The loop exits with false as soon as the transition is stale, for example after a
        // teardown bumped roomTransitionId.
        while (isCurrentTransition(roomId, transitionId)) {
            val current = appSessionBindingState.value
            // Conflict when the given identity differs from the observed one, or when the room is
            // already bound to someone else.
            if (
                (current.hasObserved && current.observedIdentity != identity) ||
                (current.boundIdentity != null && current.boundIdentity != identity)
            ) {
                suspendRoomAfterAppSessionChange("登录状态已变化，请重新进入直播间")
                return false
            }
            // When the room is already bound to this identity, no write is needed; a failed
            // compare-and-set re-reads the state on the next pass.
            if (current.boundIdentity != identity &&
                !appSessionBindingState.compareAndSet(
                    current,
                    current.copy(boundIdentity = identity)
                )
            ) {
                continue
            }
            // Keeps the user id in state in step with the bound identity, updating it only when it
            // differs.
            if (currentState.currentUserId != identity.userId) {
                updateState { copy(currentUserId = identity.userId) }
            }
            return true
        }
        return false
    }

    /**
     * True only when bound to this identity and the app has reported either nothing yet or the
     * same identity.
     */
    internal fun isCurrentAppSessionBinding(identity: AppSessionIdentity): Boolean {
        val state = appSessionBindingState.value
        return state.boundIdentity == identity &&
            (!state.hasObserved || state.observedIdentity == identity)
    }

    internal fun suspendRoomAfterAppSessionChange(message: String) {
        // The preview load is cancelled even when no room is open.
        previewLoader.cancel()
        // With no room open, nothing else is torn down.
        if (currentRoomId <= 0L) return
        roomTransitionId += 1L
        roomTransitionJob?.cancel()
        roomTransitionJob = null
        invalidateRealtimeRetry()
        invalidateReplayRefresh()
        cancelPendingMessageBackfill()
        passiveRoomPollJob?.cancel()
        passiveRoomPollJob = null
        invalidateGoodsRequests()
        invalidateShareRequest()
        cancelPendingChat()
        resetPendingLikes()
        playbackSessionCoordinator.stopHeartbeat(sendExit = false)
        // Unlike the kick path, this clears per-room data and the binding, so the next room must
        // bind again.
        pendingMemberBanByUserId.clear()
        appSessionBindingState.update { it.copy(boundIdentity = null) }
        currentShareCode = ""
        clientSessionId = ""
        expectedExplainingGoodsId = 0L
        expectedBubblingGoodsId = 0L
        playbackSessionCoordinator.cancelSessionProbe()
        webSocket.disconnect()
        updateState {
            // The whole state is replaced with a fresh LiveRoomState, so every field other than
            // the error falls back to its default.
            LiveRoomState(loadState = RoomLoadState.Error(message))
        }
    }
}
