/*
 * Handles the chat-safety and like interactions of a live room: it settles chat sends made over
 * the WebSocket, applies mute changes, reports and blocks message senders, and batches like taps.
 * Each piece of async work captures the room id, transition id, room session id and a revision
 * counter when it starts. It checks them again before writing state, so work from a room the user
 * has left, or from an older send, cannot change the current screen. Like taps add to a counter
 * that one flush job drains every two seconds, and floating hearts are sent out as state version
 * bumps 180 ms apart.
 */
package com.garderex.userapp.feature.live

import com.garderex.userapp.core.mvi.MviViewModel
import com.garderex.userapp.domain.model.ChatMessage
import com.garderex.userapp.domain.model.ReportTargetType
import com.garderex.userapp.domain.repository.ContentSafetyRepository
import com.garderex.userapp.domain.repository.WsEvent
import com.garderex.userapp.domain.usecase.SendLikeUseCase
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlin.random.Random

class LiveRoomViewModel(
    private val sendLike: SendLikeUseCase,
    internal val contentSafetyRepository: ContentSafetyRepository,
    internal val playbackSessionCoordinator: LivePlaybackSessionCoordinator
) : MviViewModel<LiveRoomState, LiveRoomEvent, LiveRoomEffect>() {
    /**
     * The single like flush loop; tapLike starts a new one only when this job is missing or no
     * longer active.
     */
    private var likeFlushJob: Job? = null
    internal var currentRoomId = 0L
    /**
     * Bumping this or either revision counter below invalidates every coroutine that captured the
     * older value.
     */
    private var roomTransitionId = 0L
    /**
     * Taps counted since the last flush; the flush job resets it to zero before it sends.
     */
    private var likeAccumulator = 0
    private var likeContextRevision = 0L
    private var chatSendRevision = 0L
    /**
     * At most one WebSocket chat waits for its echo at a time; a matching chat event or the next
     * error completes its outcome.
     */
    private var pendingWebSocketChat: PendingWebSocketChat? = null
    /**
     * Bans that arrived before the account id was known, keyed by the banned uid, along with the
     * room context they arrived in.
     */
    private val pendingMemberBanByUserId = mutableMapOf<Long, PendingMemberBan>()

    // State shown when the HTTP chat fallback fails.
    private fun LiveRoomState.sendChatByHttpFallbackState(): LiveRoomState {
        return copy(safetyMessage = "消息发送失败")
    }

    /**
     * True only while no newer send has bumped chatSendRevision, the room and transition still
     * match, and the room is loaded.
     */
    internal fun isCurrentChatSend(
        roomId: Long,
        transitionId: Long,
        sendRevision: Long
    ): Boolean {
        return chatSendRevision == sendRevision &&
            isCurrentTransition(roomId, transitionId) &&
            currentState.loadState is RoomLoadState.Success
    }

    /**
     * Only an echo with the same positive sender id and exactly the same text confirms the send.
     * For example, pending "hi" from user 5 is confirmed by a chat event from user 5 with content
     * "hi"; any other event leaves it waiting.
     */
    private fun confirmPendingWebSocketChat(event: WsEvent.Chat) {
        val pending = pendingWebSocketChat ?: return
        if (
            pending.userId > 0L &&
            event.message.userId == pending.userId &&
            event.message.content == pending.text &&
            isCurrent(pending)
        ) {
            pending.outcome.complete(WebSocketChatOutcome.Confirmed)
        }
    }

    /**
     * An error goes first to a current pending send; complete returns false if the outcome was
     * already set, and then the error falls through to mute or general handling.
     */
    private fun handleWebSocketError(message: String) {
        val pending = pendingWebSocketChat
        if (
            pending != null &&
            isCurrent(pending) &&
            pending.outcome.complete(WebSocketChatOutcome.Rejected(message))
        ) {
            return
        }
        // An error that contains the mute word switches the UI to the muted state even when no
        // send is pending.
        if (message.contains("禁言")) {
            updateChatBanState(banned = true, message = message)
            return
        }
        updateState { it.copy(safetyMessage = message) }
    }

    /**
     * Confirmed clears the input only if the trimmed input still equals the sent text, so anything
     * typed after sending is kept. Rejected never lifts an existing mute; it closes the emoji
     * panel only when the message names a mute, and a blank message gets the generic failure text.
     */
    internal fun applyWebSocketChatOutcome(text: String, outcome: WebSocketChatOutcome) {
        when (outcome) {
            WebSocketChatOutcome.Confirmed -> updateState {
                if (it.chatInput.trim() != text) it
                else it.copy(chatInput = "")
            }
            is WebSocketChatOutcome.Rejected -> updateState {
                val mentionsBan = outcome.message.contains("禁言")
                val banned = it.isChatBanned || mentionsBan
                it.copy(
                    isChatBanned = banned,
                    emojiPanelOpen = if (mentionsBan) false else it.emojiPanelOpen,
                    safetyMessage = outcome.message.ifBlank { "消息发送失败，请稍后再试" }
                )
            }
        }
    }

    /**
     * When there is no room, 0 stands in for the session id, so a send made without a room matches
     * only while the room is still null.
     */
    private fun isCurrent(pending: PendingWebSocketChat): Boolean {
        return pending.sendRevision == chatSendRevision &&
            pending.roomId == currentRoomId &&
            pending.transitionId == roomTransitionId &&
            pending.roomSessionId == (currentState.room?.currentSessionId ?: 0L) &&
            currentState.loadState is RoomLoadState.Success
    }

    /**
     * Compares by identity, so a caller holding an older pending send cannot clear a newer one.
     */
    internal fun clearPendingWebSocketChat(pending: PendingWebSocketChat?) {
        if (pending != null && pendingWebSocketChat === pending) {
            pendingWebSocketChat = null
        }
    }

    /**
     * Skips unknown ids, signed-out users, senders without a positive id, and the user's own
     * messages. The confirmation text is set once the report call returns.
     */
    private fun reportMessage(messageId: String) {
        val target = currentState.messages.firstOrNull { it.id == messageId } ?: return
        if (
            currentState.currentUserId <= 0L ||
            target.userId <= 0L ||
            target.userId == currentState.currentUserId
        ) return
        contentSafetyRepository.report(
            reporterUserId = currentState.currentUserId,
            targetType = ReportTargetType.LIVE_COMMENT,
            targetId = target.id,
            targetUserId = target.userId,
            targetPreview = target.nickname,
            targetContent = target.content,
            reason = "不良内容"
        )
        updateState { it.copy(safetyMessage = "举报已记录") }
    }

    /**
     * Muting calls cancelPendingChat before the state update. chatSending is always reset, and
     * without a message the default text follows the banned flag.
     */
    private fun updateChatBanState(banned: Boolean, message: String? = null) {
        if (banned) cancelPendingChat()
        updateState {
            it.copy(
                isChatBanned = banned,
                chatSending = false,
                emojiPanelOpen = if (banned) false else it.emojiPanelOpen,
                safetyMessage = message
                    ?: if (banned) "你已被主播禁言" else "你已被解除禁言"
            )
        }
    }

    private fun handleMemberBanned(event: WsEvent.MemberBanned) {
        if (event.uid <= 0L) return
        val accountUserId = currentState.currentUserId
        if (accountUserId <= 0L) {
            // Not signed in yet: keep the ban until the account is known.
            pendingMemberBanByUserId[event.uid] = PendingMemberBan(
                banned = event.banned,
                roomId = currentRoomId,
                transitionId = roomTransitionId,
                roomSessionId = currentState.room?.currentSessionId ?: 0L
            )
            return
        }
        // Bans aimed at other users change nothing here.
        if (event.uid != accountUserId) return
        updateChatBanState(event.banned)
    }

    /**
     * Reads one entry and then clears the whole map, so bans for other users, or ones that fail
     * the checks, are dropped for good. With no entry, pending?.roomId is null, which never equals
     * roomId, so it returns. Otherwise the saved room, transition and session must all match, and
     * the state must accept a realtime connection.
     */
    internal fun applyPendingMemberBan(
        accountUserId: Long,
        roomId: Long,
        transitionId: Long
    ) {
        val pending = pendingMemberBanByUserId[accountUserId]
        pendingMemberBanByUserId.clear()
        if (
            accountUserId <= 0L ||
            pending?.roomId != roomId ||
            pending.transitionId != transitionId ||
            pending.roomSessionId != (currentState.room?.currentSessionId ?: 0L) ||
            !currentState.acceptsRealtimeConnection()
        ) return
        updateChatBanState(pending.banned)
    }

    /**
     * Uses the same guards as reportMessage. If blockUser returns false, it only shows the failure
     * text: no report is made and no messages are filtered.
     */
    private fun blockMessageSender(messageId: String) {
        val target = currentState.messages.firstOrNull { it.id == messageId } ?: return
        if (currentState.currentUserId <= 0L || target.userId <= 0L || target.userId == currentState.currentUserId) return
        val blocked = contentSafetyRepository.blockUser(
            blockerUserId = currentState.currentUserId,
            blockedUserId = target.userId,
            blockedNickname = target.nickname
        )
        if (!blocked) {
            updateState { it.copy(safetyMessage = "无法屏蔽该用户") }
            return
        }
        contentSafetyRepository.report(
            reporterUserId = currentState.currentUserId,
            targetType = ReportTargetType.LIVE_COMMENT,
            targetId = target.id,
            targetUserId = target.userId,
            targetPreview = target.nickname,
            targetContent = target.content,
            reason = "屏蔽用户",
        )
        // Reads back the whole blocked set and filters out every message from those users, not
        // just the one that was tapped.
        val blockedIds = contentSafetyRepository.blockedUserIds(currentState.currentUserId)
        updateState {
            it.copy(
                safetyMessage = "已屏蔽该用户",
                blockedUserIds = blockedIds,
                messages = it.messages.filterNot { message ->
                    message.isBlockedFor(it.currentUserId, blockedIds)
                }
            )
        }
    }

    /**
     * The user's own messages never count as blocked, even if their own id is in the set.
     */
    internal fun ChatMessage.isBlockedFor(accountUserId: Long, blockedIds: Set<Long>): Boolean {
        return userId > 0L && userId != accountUserId && userId in blockedIds
    }

    /**
     * The hearts and the animation effect always play; only the server-side count depends on the
     * checks below.
     */
    private fun tapLike(tapX: Float, tapY: Float) {
        addFloatingLikeBurst(
            tapX = tapX,
            tapY = tapY,
            anchoredToLikeButton = false,
            heartCount = Random.nextInt(3, 7)
        )
        sendEffect(LiveRoomEffect.PlayLikeAnimation)
        // No likes are counted while a session probe is pending or the user is signed out.
        if (playbackSessionCoordinator.isSessionProbePending || !currentState.isLoggedIn) return
        likeAccumulator += 1
        // An active flush job will pick up this increment on its next round.
        if (likeFlushJob?.isActive == true) return
        val roomId = currentRoomId
        val transitionId = roomTransitionId
        val roomSessionId = currentState.room?.currentSessionId ?: 0L
        val contextRevision = likeContextRevision
        val liveToken = currentState.liveToken
        likeFlushJob = launch {
            // Flush the accumulated likes every two seconds while the room context stays current.
            while (isCurrentLikeContext(roomId, transitionId, roomSessionId, contextRevision)) {
                delay(2_000)
                if (!isCurrentLikeContext(roomId, transitionId, roomSessionId, contextRevision)) return@launch
                // The counter is taken and zeroed before the send, so taps made during sendLike
                // count toward the next round. For example, three taps within two seconds become
                // one sendLike(roomId, 3, liveToken).
                val accumulatedLikes = likeAccumulator
                likeAccumulator = 0
                if (accumulatedLikes > 0) sendLike(roomId, accumulatedLikes, liveToken)
                if (!isCurrentLikeContext(roomId, transitionId, roomSessionId, contextRevision)) return@launch
                // The loop ends after a round with no new taps; otherwise it waits another two
                // seconds.
                if (likeAccumulator <= 0) {
                    likeFlushJob = null
                    return@launch
                }
            }
        }
    }

    private fun showRemoteLikeBurst(event: WsEvent.Like) {
        // Skips the echo of the user's own like. Random.nextInt(3, 7) gives 3 to 6 hearts for a
        // single like; larger counts always get 6.
        if (event.userId > 0L && event.userId == currentState.currentUserId) return
        addFloatingLikeBurst(
            tapX = 0f,
            tapY = 0f,
            anchoredToLikeButton = true,
            heartCount = if (event.count <= 1) Random.nextInt(3, 7) else 6
        )
    }

    /**
     * The heart count is clamped to 1..6. Each heart is one state update with a higher version,
     * 180 ms apart; four hearts update at 0, 180, 360 and 540 ms. The loop stops early if the
     * context changes, and every update carries the total count.
     */
    private fun addFloatingLikeBurst(
        tapX: Float,
        tapY: Float,
        anchoredToLikeButton: Boolean,
        heartCount: Int
    ) {
        val roomId = currentRoomId
        val transitionId = roomTransitionId
        val roomSessionId = currentState.room?.currentSessionId ?: 0L
        val contextRevision = likeContextRevision
        val hearts = heartCount.coerceIn(1, 6)
        launch {
            repeat(hearts) { index ->
                if (!isCurrentLikeContext(roomId, transitionId, roomSessionId, contextRevision)) return@launch
                updateState {
                    it.copy(
                        floatingLikeVersion = it.floatingLikeVersion + 1,
                        floatingLikeTapX = tapX,
                        floatingLikeTapY = tapY,
                        floatingLikeFromLikeButton = anchoredToLikeButton,
                        floatingLikeHeartCount = hearts
                    )
                }
                delay(180)
            }
        }
    }

    /**
     * The session is compared without a 0 fallback, so a null room never matches, even when 0 was
     * captured.
     */
    internal fun isCurrentLikeContext(
        roomId: Long,
        transitionId: Long,
        roomSessionId: Long,
        contextRevision: Long
    ): Boolean {
        return likeContextRevision == contextRevision &&
            isCurrentTransition(roomId, transitionId) &&
            currentState.room?.currentSessionId == roomSessionId &&
            currentState.loadState is RoomLoadState.Success
    }

}
