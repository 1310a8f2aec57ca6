/*
 * Connects a live room's realtime chat socket, retries that connection with a freshly fetched
 * token, and turns socket events and connection states into state updates, intents and
 * playback-session calls. The room id, transition id and retry revision are shared counters that
 * let coroutines started for an older room or an older retry discard their results. connectWs
 * always starts the socket collectors before connecting. A retry snapshots the room, session and
 * client ids, cancels any earlier retry, fetches a token off the main thread, then rechecks the
 * snapshot before connecting.
 */
package com.garderex.userapp.feature.live

import com.garderex.userapp.core.mvi.MviViewModel
import com.garderex.userapp.core.network.ApiResult
import com.garderex.userapp.domain.model.LiveRoom
import com.garderex.userapp.domain.repository.LiveChatWebSocket
import com.garderex.userapp.domain.repository.LiveRoomRepository
import com.garderex.userapp.domain.repository.WsConnectionState
import com.garderex.userapp.domain.repository.WsEvent
import com.garderex.userapp.domain.usecase.GetLiveSessionUseCase
import kotlinx.coroutines.Job
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

/**
 * clientSessionId and currentShareCode are mutable and are read each time a chat URL is built.
 * clientSessionId is also part of the snapshot that a retry must still match.
 */
class LiveRoomViewModel(
    private val getLiveSession: GetLiveSessionUseCase,
    private val webSocket: LiveChatWebSocket,
    private val repository: LiveRoomRepository,
    private var clientSessionId: String,
    private var currentShareCode: String?,
    private val playbackSessionCoordinator: LivePlaybackSessionCoordinator
) : MviViewModel<LiveRoomState, LiveRoomEvent, LiveRoomEffect>(LiveRoomState()) {

    /**
     * 0 means no room: a retry returns early when this is not positive, and a reconnect skips
     * acknowledgement and chat sync in that case.
     */
    private var currentRoomId: Long = 0

    /**
     * Shown code only ever sets this to true, so the two collectors in observeWsOnce start at most
     * once per view model.
     */
    private var wsObserving = false
    /**
     * Each invalidateRealtimeRetry call increments this. A running retry compares its captured
     * value against it and drops its result if the two differ.
     */
    private var realtimeRetryRevision = 0L
    private var realtimeRetryJob: Job? = null
    private var roomTransitionId = 0L

    /**
     * Example: a retry captured room 5 with transition 3; if the user has since moved to room 6,
     * or the transition is now 4, this returns false.
     */
    private fun isCurrentTransition(roomId: Long, transitionId: Long): Boolean =
        currentRoomId == roomId && roomTransitionId == transitionId

    /**
     * The expected session id falls back to 0 when no room is loaded yet.
     */
    private fun connectWs(roomId: Long, wsToken: String) {
        observeWsOnce()
        playbackSessionCoordinator.beginSessionProbe()
        // Clears earlier failure flags so an old error is not shown while the new attempt runs.
        updateState { copy(wsReconnecting = false, realtimeConnectionFailed = false) }
        webSocket.connect(
            url = repository.buildChatWsUrl(roomId, wsToken, clientSessionId, currentShareCode),
            expectedRoomId = roomId,
            expectedSessionId = currentState.room?.currentSessionId ?: 0L
        )
    }

    private fun retryRealtimeConnection() {
        // Values are captured before launching so the guard later compares against the situation
        // when the retry was requested.
        val roomId = currentRoomId
        val transitionId = roomTransitionId
        val roomSessionId = currentState.room?.currentSessionId ?: 0L
        val retryClientSessionId = clientSessionId
        // Retries only run for a real room whose load state is Success or Waiting.
        if (
            roomId <= 0L ||
            (currentState.loadState !is RoomLoadState.Success && currentState.loadState !is RoomLoadState.Waiting)
        ) return
        // Cancels and invalidates any earlier retry, so only the newest one can reach connectWs.
        invalidateRealtimeRetry()
        val retryRevision = realtimeRetryRevision
        updateState { copy(realtimeConnectionFailed = false) }
        realtimeRetryJob = launch(dispatchers.io) {
            // A failed result and a missing token both become an empty string, which the blank
            // check below handles.
            val wsToken = (getLiveSession(refresh = true) as? ApiResult.Success)?.data?.token.orEmpty()
            // The token call suspends, so the room, session or retry may have changed while it
            // ran.
            if (!isCurrentRealtimeRetry(roomId, transitionId, roomSessionId, retryClientSessionId, retryRevision)) return@launch
            // A blank token ends the retry with the failure flag and a user-facing message instead
            // of connecting.
            if (wsToken.isBlank()) {
                realtimeRetryJob = null
                updateState {
                    copy(
                        wsReconnecting = false,
                        realtimeConnectionFailed = true,
                        realtimeConnectionError = "实时互动连接失败，请稍后重试"
                    )
                }
                return@launch
            }
            updateState { copy(wsToken = wsToken) }
            // Rechecked immediately before connecting so a change made meanwhile still stops the
            // connect.
            if (!isCurrentRealtimeRetry(roomId, transitionId, roomSessionId, retryClientSessionId, retryRevision)) return@launch
            realtimeRetryJob = null
            connectWs(roomId, wsToken)
            // The heartbeat starts only once the room has loaded, not while it is Waiting.
            if (currentState.loadState is RoomLoadState.Success) playbackSessionCoordinator.startHeartbeat()
        }
    }

    private fun invalidateRealtimeRetry() {
        realtimeRetryRevision += 1
        realtimeRetryJob?.cancel()
        realtimeRetryJob = null
    }

    private fun isCurrentRealtimeRetry(
        roomId: Long,
        transitionId: Long,
        roomSessionId: Long,
        retryClientSessionId: String,
        realtimeRetryRevision: Long
    ): Boolean = this.realtimeRetryRevision == realtimeRetryRevision &&
        isCurrentTransition(roomId, transitionId) &&
        currentState.room?.currentSessionId == roomSessionId &&
        clientSessionId == retryClientSessionId &&
        currentState.acceptsRealtimeConnection()

    private fun observeWsOnce() {
        if (wsObserving) return
        wsObserving = true
        launch {
            webSocket.events.collect { wsEvent ->
                when (wsEvent) {
                    is WsEvent.LiveEnded -> {
                        // The order matters: the session is flushed up to the ended session id,
                        // then after 500 ms it is cleared and the socket dropped before the end is
                        // handled.
                        playbackSessionCoordinator.flushUntilSessionChanges(wsEvent.endedSessionId)
                        delay(500)
                        playbackSessionCoordinator.clearSession()
                        webSocket.disconnect()
                        handleLiveEnded(wsEvent.endedSessionId)
                    }
                    is WsEvent.ProgramSwitched -> {
                        playbackSessionCoordinator.flushUntilSessionChanges(wsEvent.endedSessionId)
                        delay(500)
                        playbackSessionCoordinator.clearSession()
                        webSocket.disconnect()
                        handleProgramSwitched(wsEvent)
                    }
                    is WsEvent.EffectReceived -> sendIntent(LiveRoomIntent.ReceiveEffect(wsEvent.payload))
                    is WsEvent.ChatReceived -> sendIntent(LiveRoomIntent.ReceiveChat(wsEvent.payload))
                    is WsEvent.SystemReceived -> sendIntent(LiveRoomIntent.ReceiveSystem(wsEvent.payload))
                    is WsEvent.DeleteChatReceived -> sendIntent(LiveRoomIntent.ReceiveDeleteChat(wsEvent.ids))
                    is WsEvent.Reconnected -> {
                        HormonLog.i("LiveWS", "WebSocket 重连成功，开始恢复游标：roomId=$currentRoomId")
                        playbackSessionCoordinator.startHeartbeat()
                        // Captured before loadSolitaireState so the old and reloaded game states
                        // can be compared below.
                        val previousSolitaire = currentState.solitaire
                        loadSolitaireState()
                        retryPendingEffectFeedback()
                        updateState { copy(pendingEffectFeedback = consumePendingEffectFeedback()) }
                        if (currentRoomId > 0L) {
                            repository.acknowledgeLiveSession(currentRoomId)
                                .onFailure { t -> HormonLog.w("LiveWS", "上报直播列表已读琙礰失败：roomId=$currentRoomId", t) }
                            // Resumes after the highest positive id among delivered messages.
                            // Example: ids 12, 0 and 9, plus 15 still pending, give 12; with no
                            // such id it is null.
                            repository.syncChatAfter(
                                roomId = currentRoomId,
                                lastMessageId = currentState.chatMessages
                                    .filter { !it.pendingDelivery }
                                    .mapNotNull { it.id.takeIf { id -> id > 0L } }
                                    .maxOrNull()
                            ).onFailure { t ->
                                HormonLog.w("LiveWS", "历礰娑堟伅琛ュ伩澶辫触锛歳oomId=$currentRoomId", t)
                            }
                            handleGameStateRegression(currentRoomId, previousSolitaire, currentState.solitaire)
                        } else if (currentState.chatMode == "feed") {
                            playbackSessionCoordinator.notifyLeaveChat()
                        }
                    }
                    is WsEvent.Kicked -> {
                        // 被管理员踢出后：清掉心跳、断开 WS，并把房间状态切到关闭。
                        playbackSessionCoordinator.clearSession()
                        // The room, or the preview room if none is loaded, is marked closed with
                        // the kick reason as the error. If both are null, the room stays null.
                        webSocket.disconnect()
                        updateState {
                            copy(
                                wsReconnecting = false,
                                room = (room ?: availablePreviewRoom)?.copy(
                                    status = LiveRoomStatus.CLOSED,
                                    streamStatus = "closed"
                                ),
                                error = wsEvent.reason
                            )
                        }
                    }
                }
            }
        }
        launch {
            webSocket.connectionState.collect { connState ->
                when (connState) {
                    WsConnectionState.RECONNECTING -> {
                        // 直播已结束时不再显示「重连中」，直接展示"直播已结束"UI
                        if (currentState.room?.isLiveEndedStatus() == true) {
                            // An ended live suppresses the reconnecting flag and shows the ended
                            // message instead.
                            updateState { copy(wsReconnecting = false, realtimeConnectionError = null, error = "直播已结束") }
                        } else {
                            updateState { copy(wsReconnecting = true) }
                            HormonLog.w("LiveWS", "WebSocket 重连中，旧播放会话已暂停：roomId=$currentRoomId")
                        }
                        // 如果使用列表模式，WS 断开时自动退出直播列表
                        if (currentState.chatMode == "feed") {
                            // Feed mode is left locally first. exitChatFeed then runs under
                            // NonCancellable so the leave request finishes even if the collector
                            // is cancelled.
                            updateState { copy(chatMode = "normal") }
                            withContext(NonCancellable) {
                                runCatching { repository.exitChatFeed(currentRoomId) }
                                    .onFailure { t ->
                                        HormonLog.w("LiveWS", "退出直播列表瑙傜湅澶辫触", t)
                                    }
                            }
                        }
                    }
                    // Unlike a kick, a fatal state closes the room without disconnecting and
                    // without setting an error.
                    WsConnectionState.FATAL -> {
                        // 连接已终止
                        playbackSessionCoordinator.clearSession()
                        updateState {
                            copy(
                                wsReconnecting = false,
                                room = (room ?: availablePreviewRoom)?.copy(
                                    status = LiveRoomStatus.CLOSED,
                                    streamStatus = "closed"
                                )
                            )
                        }
                        if (currentState.chatMode == "feed") {
                            updateState { copy(chatMode = "normal") }
                            withContext(NonCancellable) {
                                runCatching { repository.exitChatFeed(currentRoomId) }
                                    .onFailure { t ->
                                        HormonLog.w("LiveWS", "直播结束后退出直播列表瑙傜湅失败", t)
                                    }
                            }
                        }
                    }
                    WsConnectionState.CONNECTING -> {
                        // A first connection sets the same flag as a reconnect, so the UI shows
                        // one indicator for both.
                        updateState { copy(wsReconnecting = true) }
                        HormonLog.d("LiveWS", "WebSocket 连接中")
                    }
                    WsConnectionState.CONNECTED -> {
                        // Clears the connection error that a failed retry may have left.
                        updateState { copy(wsReconnecting = false, realtimeConnectionError = null) }
                        HormonLog.d("LiveWS", "WebSocket 已连接")
                    }
                    WsConnectionState.DISCONNECTED -> {
                        // No state change while disconnected.
                    }
                }
            }
        }
    }

    companion object {
        // Replaces the matching neighbour room with its detailed preview and marks it as ready.
        private fun publishRoomNeighborsPreview(
            viewModel: LiveRoomViewModel,
            roomId: Long,
            transitionRevision: Long,
            detailedRoom: LiveRoom
        ) {
            // Results from an old room or transition are ignored.
            if (viewModel.isCurrentTransition(roomId, transitionRevision)) {
                viewModel.updateState {
                    // Returns the state unchanged when neither neighbour matches, so the id is not
                    // added to previewReadyRoomIds either. Example: with neighbours 7 and 9 and a
                    // detailed room 9, only nextRoom is replaced and 9 is added.
                    if (previousRoom?.id != detailedRoom.id && nextRoom?.id != detailedRoom.id) {
                        return@updateState this
                    }
                    copy(
                        previousRoom = if (previousRoom?.id == detailedRoom.id) detailedRoom else previousRoom,
                        nextRoom = if (nextRoom?.id == detailedRoom.id) detailedRoom else nextRoom,
                        previewReadyRoomIds = previewReadyRoomIds + detailedRoom.id
                    )
                }
            }
        }
    }
}
