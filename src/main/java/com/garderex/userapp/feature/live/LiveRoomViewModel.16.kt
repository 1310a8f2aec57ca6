/*
 * Drives a live-room screen: it follows or unfollows the room's anchor and sends chat messages
 * over HTTP when needed. Each async request captures currentRoomId and roomTransitionId before it
 * starts, then checks them again when it completes, so a result from a room the user already left
 * is dropped. Per-action revision counters do the same between repeated requests of one kind.
 * State changes go through updateState and read currentState.
 */
package com.garderex.userapp.feature.live

import com.garderex.userapp.core.mvi.MviViewModel
import com.garderex.userapp.core.network.ApiResult
import com.garderex.userapp.core.util.currentTimeMillis
import com.garderex.userapp.domain.model.ChatMessage
import com.garderex.userapp.domain.model.ChatMessageType
import com.garderex.userapp.domain.model.showUserFollowAction
import com.garderex.userapp.domain.model.LiveRoom
import com.garderex.userapp.domain.repository.ArticleRepository
import com.garderex.userapp.domain.repository.LiveRoomRepository
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class LiveRoomViewModel(
    private val repository: LiveRoomRepository,
    private val articleRepository: ArticleRepository,
) : MviViewModel<LiveRoomState, LiveRoomEvent, LiveRoomEffect>(LiveRoomState()) {

    internal var currentRoomId: Long = 0L
    /**
     * Captured when a request starts and compared when it completes; a mismatch means the room
     * changed in between.
     */
    private var roomTransitionId: Long = 0L
    /**
     * Bumped on every confirmed toggle, so only the newest toggle's response may clear loading or
     * roll back.
     */
    private var anchorFollowMutationRevision: Long = 0L
    /**
     * Compared only under requestRevisionMutex via isLatestAnchorFollowQuery.
     */
    private var anchorFollowQueryRevision: Long = 0L
    private var balanceQueryRevision: Long = 0L
    private val requestRevisionMutex = Mutex()

    private fun toggleAnchorFollow() {
        // With no room loaded the id is 0, and showUserFollowAction decides whether the action
        // shows at all.
        val anchorMemberId = currentState.room?.anchorMemberId ?: 0L
        // Returning while a request is in flight stops double taps from stacking toggles.
        if (!showUserFollowAction(currentState.currentUserId, anchorMemberId) || currentState.isFollowLoading) return
        if (!currentState.isLoggedIn) {
            updateState { copy(actionError = "请先登录后再关注") }
            return
        }

        // Captured before launching so the completion can tell whether the user moved to another
        // room.
        val roomId = currentRoomId
        val transitionId = roomTransitionId
        if (!currentState.isAnchorFollowStateConfirmed) {
            // The follow state is not known yet: load it instead of toggling blindly.
            updateState { copy(isFollowLoading = true) }
            launch(dispatchers.io) {
                loadAnchorFollowAndBalance(anchorMemberId, roomId, transitionId)
            }
            return
        }
        // The pre-toggle value is kept so a failure can restore it exactly.
        val followed = currentState.anchorFollowed
        val mutationRevision = ++anchorFollowMutationRevision
        // Optimistic update; rolled back below if the request fails.
        updateState { copy(isFollowLoading = true, anchorFollowed = !followed) }
        launch(dispatchers.io) {
            // Any result other than Success counts as a failure and triggers the rollback.
            when (articleRepository.toggle(2, userId = anchorMemberId)) {
                is ApiResult.Success -> {
                    // A stale response, from an older toggle or another room or anchor, leaves
                    // loading to whoever owns it now.
                    if (mutationRevision == anchorFollowMutationRevision &&
                        isCurrentAnchor(roomId, transitionId, anchorMemberId)
                    ) updateState { copy(isFollowLoading = false) }
                }
                else -> {
                    if (mutationRevision == anchorFollowMutationRevision &&
                        isCurrentAnchor(roomId, transitionId, anchorMemberId)
                    ) {
                        // Reverts the optimistic flip, sets the error message and clears loading
                        // in one state update.
                        updateState {
                            copy(
                                isFollowLoading = false,
                                anchorFollowed = followed,
                                actionError = "关注失败，请稍后重试",
                            )
                        }
                    }
                }
            }
        }
    }

    /**
     * Reading under the mutex keeps the comparison consistent with writers holding the same lock.
     */
    private suspend fun isLatestAnchorFollowQuery(requestRevision: Long): Boolean =
        requestRevisionMutex.withLock { anchorFollowQueryRevision == requestRevision }

    private suspend fun isLatestBalanceQuery(requestRevision: Long): Boolean =
        requestRevisionMutex.withLock { balanceQueryRevision == requestRevision }

    private fun isCurrentRoomSession(roomId: Long, transitionId: Long, roomSessionId: Long): Boolean =
        isCurrentTransition(roomId, transitionId) &&
            currentState.room?.currentSessionId == roomSessionId &&
            currentState.acceptsRealtimeConnection()

    /**
     * Stricter than isCurrentRoomSession: the anchor must also match, and the room must not be
     * loading or failed.
     */
    private fun isCurrentAnchorSession(roomId: Long, transitionId: Long, roomSessionId: Long, anchorMemberId: Long): Boolean =
        isCurrentTransition(roomId, transitionId) &&
            currentState.room?.currentSessionId == roomSessionId &&
            currentState.room?.anchorMemberId == anchorMemberId &&
            currentState.loadState !is RoomLoadState.Loading &&
            currentState.loadState !is RoomLoadState.Error

    private fun isCurrentAnchor(roomId: Long, transitionId: Long, anchorMemberId: Long): Boolean =
        isCurrentTransition(roomId, transitionId) && currentState.room?.anchorMemberId == anchorMemberId

    internal suspend fun sendChatByHttpFallback(
        text: String,
        roomId: Long,
        transitionId: Long,
        sendRevision: Long,
        liveToken: String,
        currentUserId: Long,
    ) {
        // Taken before the network call, so the message's timestamp is the send time, not the
        // reply time.
        val localNow = currentTimeMillis()
        // Highest known server id, e.g. messages with serverIds 5, null and 9 give 9; with no
        // server ids it is 0.
        val contextFromId = currentState.messages.mapNotNull { it.serverId }.maxOrNull() ?: 0L
        when (val result = repository.sendChat(roomId, text, liveToken)) {
            is ApiResult.Success -> {
                // Checked after the reply, since the room or send revision may have changed while
                // waiting.
                if (!isCurrentChatSend(roomId, transitionId, sendRevision)) return
                // The local id joins the time with a random 0..9999 suffix, so two sends in one
                // millisecond rarely collide.
                appendMessage(
                    ChatMessage(
                        id = "local_" + currentTimeMillis() + "_" + (0..9999).random(),
                        type = ChatMessageType.CHAT,
                        userId = currentUserId,
                        nickname = "我",
                        content = text,
                        timestamp = localNow,
                        contextFromId = contextFromId,
                    )
                )
                // Only clear the input if it still holds the text that was sent.
                updateState {
                    // If the user typed more meanwhile, e.g. "hi there" after sending "hi", the
                    // input is kept; " hi " is cleared.
                    if (chatInput.trim() != text) this
                    else copy(chatInput = "")
                }
            }
            is ApiResult.Error -> {
                if (!isCurrentChatSend(roomId, transitionId, sendRevision)) return
                // Code 40301 switches to the chat-ban state instead of a plain error, with a
                // default text if the server's is blank.
                if (result.code == 40301) {
                    updateChatBanState(
                        banned = true,
                        message = result.message.ifBlank { "您已经被禁言了，请遵守文明规范！" },
                    )
                } else {
                    updateState { copy(actionError = result.message.ifBlank { "消息发送失败，请稍后再试" }) }
                }
            }
            is ApiResult.NetworkError -> {
                if (!isCurrentChatSend(roomId, transitionId, sendRevision)) return
                updateState { copy(actionError = "网络异常，消息发送失败") }
            }
            else -> {
                // Any other result still reports a generic failure, but only for the current send.
                if (isCurrentChatSend(roomId, transitionId, sendRevision)) {
                    updateState { copy(actionError = "消息发送失败，请稍后再试") }
                }
            }
        }
    }

}
