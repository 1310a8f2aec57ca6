/*
 * Keeps a live room's chat list and sends chat on top of an MVI state holder. Single messages
 * enter through appendMessage, and server history enters through backfillMessages. Both go through
 * mergeChatMessage, which drops duplicates by server id and swaps a locally inserted row for its
 * confirmed server copy. Every async job captures the room id, roomTransitionId and its own
 * revision counter before it starts, and writes results only if those still match, so a reply from
 * an earlier room or an older request is dropped. The list keeps only the 50 newest entries.
 */
package com.garderex.userapp.feature.live

import com.garderex.userapp.core.mvi.MviViewModel
import com.garderex.userapp.core.network.ApiResult
import com.garderex.userapp.core.util.currentTimeMillis
import com.garderex.userapp.core.util.toSafeUserMessage
import com.garderex.userapp.domain.model.ChatMessage
import com.garderex.userapp.domain.model.ChatMessageType
import com.garderex.userapp.domain.repository.LiveRoomRepository
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update

/**
 * Largest gap in milliseconds between a local row's timestamp and its server copy's timestamp. For
 * example, local 100_000 and server 129_000 differ by 29_000 and reconcile, while server 131_000
 * does not.
 */
private const val OPTIMISTIC_MESSAGE_RECONCILE_WINDOW_MILLIS = 30_000L

// ==================== ViewModel ====================

class LiveRoomViewModel(
    private val repository: LiveRoomRepository,
) : MviViewModel<LiveRoomState, LiveRoomEvent, LiveRoomEffect>() {

    private var currentRoomId: Long = 0L
    /**
     * Snapshotted before async work and passed with the room id to isCurrentTransition afterwards,
     * to decide whether a result still belongs to the room on screen.
     */
    private var roomTransitionId: Long = 0L
    private var chatSendJob: Job? = null
    /**
     * Raised on every send and stored in the pending socket chat, so a failing send clears
     * pendingWebSocketChat only if no newer send has replaced it.
     */
    private var chatSendRevision: Long = 0L
    private var pendingWebSocketChat: PendingWebSocketChat? = null
    private var messageBackfillJob: Job? = null
    /**
     * Read just after cancelPendingMessageBackfill and compared again when the response arrives,
     * so only the latest backfill writes state.
     */
    private var messageBackfillRevision: Long = 0L
    private var postAckCommerceSyncJob: Job? = null
    private var postAckCommerceSyncRevision: Long = 0L
    private var postAckCommerceSyncPending = false
    /**
     * A StateFlow does not emit a value equal to its current one, so each event raises the counter
     * to push a new value even when nothing else changed.
     */
    private val liveCommerceEventRevision = MutableStateFlow(0L)

    private fun invalidatePostAckCommerceSync() {
        // Only a pending sync owns the goods loading flag.
        val shouldClearLoading = postAckCommerceSyncPending
        // Raising the revision makes a sync result that is already in flight stale, even if
        // cancel() lands after the job has read its reply.
        postAckCommerceSyncRevision += 1L
        postAckCommerceSyncJob?.cancel()
        postAckCommerceSyncJob = null
        postAckCommerceSyncPending = false
        if (shouldClearLoading && currentState.isGoodsLoading) {
            updateState { copy(isGoodsLoading = false) }
        }
    }

    private fun markLiveCommerceEvent() {
        liveCommerceEventRevision.update { it + 1L }
    }

    /**
     * Turns a failed result into a user-facing message, using fallback when the error carries no
     * message; Success also yields fallback.
     */
    private fun ApiResult<*>.commerceSyncError(fallback: String): String = when (this) {
        is ApiResult.Error -> toSafeUserMessage(message, fallback)
        is ApiResult.NetworkError -> toSafeUserMessage(cause?.message, fallback)
        is ApiResult.Success -> fallback
    }

    private fun appendMessage(msg: ChatMessage) {
        // Messages from blocked senders are dropped before merging, so they never enter state.
        if (msg.isBlockedFor(currentState.currentUserId, currentState.blockedUserIds)) return
        updateState {
            val merged = mergeChatMessage(messages, msg)
            // mergeChatMessage returns the same list instance when nothing changed, so a duplicate
            // produces no state copy. When 51 rows result, takeLast keeps the newest 50.
            if (merged === messages) {
                this
            } else {
                copy(messages = if (merged.size > 50) merged.takeLast(50) else merged)
            }
        }
    }

    private fun mergeChatMessage(existing: List<ChatMessage>, incoming: ChatMessage): List<ChatMessage> {
        val incomingServerId = incoming.serverId
        // The server copy is already listed, so the same instance is returned unchanged.
        if (incomingServerId != null && existing.any { it.serverId == incomingServerId }) return existing
        if (incomingServerId != null) {
            // The first local row that this server message confirms is replaced in place, so it
            // keeps its position in the list.
            val optimisticIndex = existing.indexOfFirst { it.canReconcileWith(incoming) }
            if (optimisticIndex >= 0) {
                val reconciled = existing.toMutableList()
                reconciled[optimisticIndex] = incoming
                return reconciled
            }
        }
        // When the incoming message is itself a local row and its server copy is already listed,
        // adding it would show the text twice.
        val afterServerId = incoming.reconcileAfterServerId
        if (afterServerId != null && existing.any { message -> incoming.canReconcileWith(message) }) {
            return existing
        }
        return existing + incoming
    }

    /**
     * The receiver is a local row marked with reconcileAfterServerId. If that mark is 40, a server
     * message with id 41 from the same user, with the same text, within 30 s matches; a server id
     * of 40 does not. Only CHAT rows from a positive user id qualify.
     */
    private fun ChatMessage.canReconcileWith(serverMessage: ChatMessage): Boolean {
        val afterServerId = reconcileAfterServerId ?: return false
        val serverId = serverMessage.serverId ?: return false
        // Same sender and content, confirmed after the local row, within the reconcile window.
        return type == ChatMessageType.CHAT &&
            serverMessage.type == ChatMessageType.CHAT &&
            userId > 0L &&
            userId == serverMessage.userId &&
            content == serverMessage.content &&
            serverId > afterServerId &&
            kotlin.math.abs(timestamp - serverMessage.timestamp) <= OPTIMISTIC_MESSAGE_RECONCILE_WINDOW_MILLIS
    }

    private fun backfillMessages() {
        val roomId = currentRoomId
        if (roomId <= 0L || currentState.loadState !is RoomLoadState.Success) return
        val transitionSnapshot = roomTransitionId
        // Asks for messages after the highest known server id. For ids 12, null and 15 this is 15;
        // with none it is 0.
        val latestServerId = currentState.messages.mapNotNull { it.serverId }.maxOrNull() ?: 0L
        // Pin the socket session, and its start time while no server message is known.
        val sessionSnapshot = currentState.room?.currentSessionId ?: 0L
        // Used only when no server id is known. It is scaled by 1_000 to the scale of message
        // timestamps, so 1_700 becomes 1_700_000.
        val sessionStartSnapshot = currentState.room?.startTime
            ?.takeIf { latestServerId == 0L && it > 0L }
            ?.times(1_000)
            ?: 0L
        // Cancel first, then read the revision, so this job's snapshot matches the counter as it
        // now stands.
        cancelPendingMessageBackfill()
        val revision = messageBackfillRevision
        messageBackfillJob = launch(dispatchers.io) {
            val result = repository.getRoomMessages(roomId, latestServerId)
            // The reply is applied only if it succeeded, no newer backfill started, the room is
            // unchanged, it is still loaded, and the session is the pinned one.
            if (result is ApiResult.Success &&
                messageBackfillRevision == revision &&
                isCurrentTransition(roomId, transitionSnapshot) &&
                currentState.loadState is RoomLoadState.Success &&
                currentState.room?.currentSessionId == sessionSnapshot
            ) {
                val blocked = currentState.blockedUserIds
                // Keep only messages sent since the pinned session started.
                val sessionMessages = if (sessionStartSnapshot > 0L) {
                    result.data.filter { it.timestamp >= sessionStartSnapshot }
                } else {
                    result.data
                }
                updateState {
                    // Existing rows are filtered again against the current block list, because it
                    // may have changed since they arrived; then each fetched message is folded in
                    // through mergeChatMessage.
                    val merged = messages
                        .filterNot { it.isBlockedFor(currentUserId, blocked) }
                        .let { existing ->
                            sessionMessages.fold(existing) { acc, message ->
                                if (message.isBlockedFor(currentUserId, blocked)) {
                                    acc
                                } else {
                                    mergeChatMessage(acc, message)
                                }
                            }
                        }
                    copy(
                        messages = merged
                            .sortedWith(
                                compareBy<ChatMessage> { it.timestamp }
                                    .thenBy { it.serverId ?: Long.MAX_VALUE },
                            )
                            .takeLast(50),
                    )
                }
            }
        }
    }

    private fun systemMsg(type: ChatMessageType, content: String): ChatMessage {
        return ChatMessage(
            id = "sys_${currentTimeMillis()}_${(0..9999).random()}",
            type = type,
            content = content,
        )
    }

    private fun sendChat() {
        val content = currentState.chatInput.trim()
        if (content.isEmpty()) return
        // isChatSending blocks a second tap while a send is running; the ban, login and user-id
        // checks come next, in that order.
        if (currentState.isChatSending || blockWhileSessionIsSynchronizing()) return

        if (currentState.isChatBanned) {
            updateState { copy(showChatInput = false, chatError = "您已经被禁言了，请遵守文明规范！") }
            return
        }
        if (!currentState.isLoggedIn) {
            updateState { copy(chatError = "请先登录后再发言") }
            return
        }
        if (currentState.currentUserId <= 0L) {
            updateState { copy(chatError = "登录状态确认中，请稍后再试") }
            return
        }

        // These values are captured now because the coroutine checks its result against them after
        // the room or user may have changed.
        val sendRoomId = currentRoomId
        val sendTransitionId = roomTransitionId
        val sendLiveToken = currentState.liveToken
        val sendUserId = currentState.currentUserId
        val sendConnected = currentState.connected
        val sendRevision = chatSendRevision + 1L
        chatSendRevision = sendRevision
        // A pending record is kept only on the socket path, where the send result alone does not
        // finish the exchange.
        val pending = if (sendConnected) {
            PendingWebSocketChat(
                content = content,
                accountUserId = sendUserId,
                roomId = sendRoomId,
                sessionId = currentState.room?.currentSessionId ?: 0L,
                transitionId = sendTransitionId,
                revision = sendRevision,
            ).also { pendingWebSocketChat = it }
        } else {
            null
        }
        updateState { copy(isChatSending = true) }
        chatSendJob = launch(dispatchers.io) {
            if (sendConnected) {
                // On the socket path a failure keeps the input text; the sending flag and the
                // pending record are cleared only when this send still owns them.
                if (sendChatMessage(sendRoomId, content)) {
                    updateState { copy(chatInput = "", chatError = null, isChatSending = false) }
                } else {
                    val shouldClearPending =
                        pending != null &&
                            pendingWebSocketChat?.revision == sendRevision &&
                            isCurrentTransition(sendRoomId, sendTransitionId)
                    updateState {
                        copy(
                            chatError = chatSendErrorOrNull(
                                isChatBanned = isChatBanned,
                                connected = connected,
                            ) ?: chatError,
                            isChatSending = if (shouldClearPending) false else isChatSending,
                        )
                    }
                    // A pending record lost on a failed socket send leads to a reconnect for the
                    // same room.
                    if (shouldClearPending) {
                        pendingWebSocketChat = null
                        reconnectForSessionLoss(sendRoomId)
                    }
                }
                return@launch
            }
            val liveToken = sendLiveToken
            // The HTTP path cannot post without a live token, so a missing or blank one ends the
            // send with a message.
            if (liveToken.isNullOrBlank()) {
                updateState { copy(isChatSending = false, chatError = "观看凭证获取中，请稍后再试") }
                return@launch
            }
            when (
                val result = repository.sendRoomChat(
                    roomId = sendRoomId,
                    content = content,
                    liveToken = liveToken,
                )
            ) {
                is ApiResult.Success -> if (
                    isCurrentTransition(sendRoomId, sendTransitionId) &&
                    currentState.sessionClosed &&
                    currentState.currentUserId == sendUserId
                ) {
                    // The reply gets a local id, the sender's id, and reconcileAfterServerId set
                    // to its own positive server id. A later server row with a higher id and the
                    // same text can then replace it. The backfill then fetches newer rows.
                    updateState { copy(chatInput = "", chatError = null, isChatSending = false) }
                    appendMessage(
                        result.data.copy(
                            id = optimisticLocalMessageId(sendRoomId, result.data.serverId, content),
                            userId = sendUserId,
                            reconcileAfterServerId = result.data.serverId?.takeIf { it > 0L },
                        ),
                    )
                    backfillMessages()
                }
                is ApiResult.Error,
                is ApiResult.NetworkError,
                -> if (isCurrentTransition(sendRoomId, sendTransitionId)) {
                    // Errors that arrive after a room switch are ignored, so they cannot overwrite
                    // the new room's state.
                    updateState {
                        copy(
                            isChatSending = false,
                            chatError = chatSendErrorOrNull(
                                apiResult = result,
                                isChatBanned = isChatBanned,
                                connected = false,
                                loginRequiredMessage = "请登录后重试",
                            ) ?: chatError,
                        )
                    }
                }
            }
        }
    }
}
