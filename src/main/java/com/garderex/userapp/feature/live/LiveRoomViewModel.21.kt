/*
 * Holds the live-room screen state and owns every per-room background task: preview loading, room
 * transitions, chat sends, like batching, message backfill, passive polling, the playback
 * heartbeat and the chat WebSocket. Each task is paired with a Job and, for most, a counter.
 * Resetting a task bumps its counter and cancels its job, and records such as PendingWebSocketChat
 * and PendingMemberBan carry these counters with the room and session ids. leave() tears
 * everything down, and onCleared runs it after the base cleanup.
 * resetConnectionAttributionForNewSession is a narrower reset that keeps the room but issues a
 * fresh client session id.
 */
package com.garderex.userapp.feature.live

import com.garderex.userapp.core.mvi.MviViewModel
import com.garderex.userapp.core.util.currentTimeMillis
import com.garderex.userapp.domain.model.Session
import com.garderex.userapp.domain.repository.LiveChatWebSocket
import com.garderex.userapp.domain.repository.LiveRoomRepository
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update

class LiveRoomViewModel(
    private val repository: LiveRoomRepository,
    private val webSocket: LiveChatWebSocket,
    private val playbackSessionCoordinator: LivePlaybackSessionCoordinator,
    private val scope: CoroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate),
) : MviViewModel<LiveRoomState, LiveRoomEvent, LiveRoomEffect>(LiveRoomState(), scope) {
    /**
     * Keeps the session seen from the app apart from the identity bound to the current room, so
     * leaving can drop the binding without forgetting the observed session.
     */
    private data class AppSessionBindingState(
        val hasObserved: Boolean = false,
        val observedIdentity: AppSessionIdentity? = null,
        val boundIdentity: AppSessionIdentity? = null,
    )

    /**
     * State is passed as lambdas, so the loader always reads the latest currentState instead of a
     * snapshot taken at construction.
     */
    private val previewLoader = LiveRoomPreviewLoader(
        repository = repository,
        scope = scope,
        state = { currentState },
        updateState = { updateState(it) },
    )
    /**
     * Increased on every leave, so pending records that stored the old value no longer equal it.
     */
    private var roomTransitionId: Long = 0L
    private var roomTransitionJob: Job? = null
    private var currentRoomId: Long = 0
    private var expectedRoomSessionId: Long = 0L
    private var currentShareCode: String = ""
    private var clientSessionId: String = ""
    private var chatSendJob: Job? = null
    private var chatSendRevision: Long = 0L
    private var pendingWebSocketChat: PendingWebSocketChat? = null
    /**
     * Holds taps not yet flushed. Together with likeContextRevision and likeFlushJob, it is reset
     * by resetPendingLikes.
     */
    private var likeAccumulator: Int = 0
    private var likeContextRevision: Long = 0L
    private var likeFlushJob: Job? = null
    private var messageBackfillJob: Job? = null
    private var messageBackfillRevision: Long = 0L
    private var passiveRoomPollJob: Job? = null

    internal data class ViewerContext(
        val identity: AppSessionIdentity,
        val blockedUserIds: Set<Long>,
    )

    private var expectedExplainingGoodsId: Long = 0L
    private var expectedBubblingGoodsId: Long = 0L
    private val explainingNotice: LiveExplainingNotice = LiveExplainingNotice(scope)
    private val pendingMemberBanByUserId = mutableMapOf<Long, PendingMemberBan>()
    private val appSessionBindingState = MutableStateFlow(AppSessionBindingState())
    /**
     * The counters are bumped and jobs cancelled before the room id, session id and share code are
     * cleared, so no running task sees the cleared fields first.
     */
    private fun leave() {
        previewLoader.cancel()
        roomTransitionId += 1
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
        playbackSessionCoordinator.stopHeartbeat(true)
        playbackSessionCoordinator.cancelSessionProbe()
        currentRoomId = 0L
        pendingMemberBanByUserId.clear()
        // 只解除已绑定的身份，保留已观察到的会话身份。
        appSessionBindingState.update { it.copy(boundIdentity = null) }
        expectedRoomSessionId = 0L
        currentShareCode = ""
        expectedExplainingGoodsId = 0
        expectedBubblingGoodsId = 0L
        webSocket.disconnect()
        explainingNotice.reset()
        // Resets only the room-bound flags. isChatSending has already been cleared by
        // cancelPendingChat.
        updateState {
            it.copy(
                playbackSession = null,
                playbackSessionError = null,
                isPlaybackSessionLoading = false,
                isDescriptionLoading = false,
                descriptionLoadError = false,
                isLiveBookingEnabled = false,
                explainingGoods = null,
                isBubblingEnabled = false,
                isCurrentUserBanned = false,
                isProductHidden = false,
                pendingComment = null,
                isCommentSubmitting = false,
            )
        }
    }

    private fun resetPendingLikes() {
        likeContextRevision += 1
        likeFlushJob?.cancel()
        likeFlushJob = null
        likeAccumulator = 0
    }

    /**
     * Unlike leave, it keeps the room id, likes, polling and the playback heartbeat, and resets
     * only what is tied to one connection session.
     */
    private fun resetConnectionAttributionForNewSession() {
        explainingNotice.reset()
        invalidateRealtimeRetry()
        invalidateGoodsRequests()
        invalidateShareRequest()
        cancelPendingMessageBackfill()
        cancelPendingChat()
        currentShareCode = ""
        clientSessionId = newClientSessionId()
    }

    // 取消正在发送的评论，并放弃仍在等待 WebSocket 结果的评论。
    private fun cancelPendingChat() {
        chatSendRevision += 1
        chatSendJob?.cancel()
        chatSendJob = null
        pendingWebSocketChat?.outcome?.cancel()
        pendingWebSocketChat = null
        // Skips the update when nothing is sending, so no identical state is emitted.
        if (!currentState.isChatSending) {
            return
        }
        updateState {
            it.copy(
                isChatSending = false,
            )
        }
    }

    private fun cancelPendingMessageBackfill() {
        messageBackfillRevision += 1
        messageBackfillJob?.cancel()
        messageBackfillJob = null
    }

    /**
     * The result is "kmp_", the current milliseconds, "_", then a random number from 0 to 99999
     * inclusive.
     */
    private fun newClientSessionId(): String =
        "kmp_${currentTimeMillis()}_${(0..99999).random()}"

    /**
     * Returns null for a null session, a userId of zero or below, or a blank token. A session with
     * userId 0 maps to null.
     */
    private fun Session?.toAppSessionIdentityOrNull(): AppSessionIdentity? =
        this?.takeIf { it.userId > 0 && it.token.isNotBlank() }?.let { session ->
            AppSessionIdentity(
                userId = session.userId,
                token = session.token,
            )
        }

    override fun onCleared() {
        super.onCleared()
        leave()
    }

    internal data class AppSessionIdentity(
        val userId: Long,
        val token: String,
    )

    private data class PendingMemberBan(
        val banned: Boolean,
        val roomId: Long,
        val transitionId: Long,
        val roomSessionId: Long,
    )

    /**
     * The outcome deferred is cancelled by cancelPendingChat, so any code awaiting it ends with
     * cancellation rather than a result.
     */
    internal data class PendingWebSocketChat(
        val text: String,
        val userId: Long,
        val roomId: Long,
        val roomSessionId: Long,
        val transitionId: Long,
        val sendRevision: Long,
        val outcome: CompletableDeferred<WebSocketChatOutcome> = CompletableDeferred(),
    )

    /**
     * Rejected carries a message, and Confirmed carries nothing.
     */
    internal sealed interface WebSocketChatOutcome {
        data object Confirmed : WebSocketChatOutcome

        data class Rejected(val message: String) : WebSocketChatOutcome
    }
}
