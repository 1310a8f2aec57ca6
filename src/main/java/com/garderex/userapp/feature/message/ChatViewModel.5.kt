/*
 * Drives a chat screen: it marks the open conversation read, pages in older history and sends text
 * messages optimistically. Older pages come from the customer-service repository when it has
 * durable history, and otherwise from the IM client. Each page is filtered, placed in front of the
 * current messages and used to move the paging cursor kept in state. Sending first checks the
 * consultation session, then adds or replaces a SENDING message in state, and only after that
 * launches the request. The readFailureShown flag ties mark-read attempts together so a run of
 * failures shows only one toast.
 */
package com.garderex.userapp.feature.message

import com.garderex.userapp.core.im.ImClient
import com.garderex.userapp.core.im.ImMessage
import com.garderex.userapp.core.im.ImMessageStatus
import com.garderex.userapp.core.im.ImScene
import com.garderex.userapp.core.im.ImSessionCoordinator
import com.garderex.userapp.core.im.ims.ImsSessionController
import com.garderex.userapp.core.mvi.MviViewModel
import com.garderex.userapp.core.network.ApiResult
import com.garderex.userapp.core.util.AppLog
import com.garderex.userapp.core.util.currentTimeMillis
import com.garderex.userapp.core.util.toSafeUserMessage
import com.garderex.userapp.domain.repository.CustomerServiceHistory
import com.garderex.userapp.domain.repository.CustomerServiceRepository
import java.util.concurrent.CancellationException

/**
 * Each nullable dependency has a fallback: with no coordinator, mark-read goes to imClient; with
 * no repository, history comes only from IM; with no imsSession, input is always allowed.
 */
class ChatViewModel(
    private val imClient: ImClient,
    private val sessionCoordinator: ImSessionCoordinator?,
    private val customerServiceRepository: CustomerServiceRepository?,
    private val imsSession: ImsSessionController?
) : MviViewModel<ChatState, ChatEvent, ChatEffect>() {
    private companion object {
        /**
         * When no durable history is used, a page shorter than this ends paging, so 12 returned
         * messages mean all history is loaded.
         */
        private const val HistoryPageSize = 20
    }

    /**
     * Stays true through consecutive mark-read failures and is reset by the next success.
     */
    private var readFailureShown = false

    private suspend fun markCurrentConversationRead() {
        val coordinator = sessionCoordinator
        val target = currentState.target
        val result = if (coordinator != null) {
            coordinator.markAsRead(target)
        } else {
            // runCatching turns thrown errors into a Result, so both branches share the onSuccess
            // and onFailure handling below.
            runCatching { imClient.markAsRead(target) }
        }
        result
            .onSuccess { readFailureShown = false }
            .onFailure { error ->
                AppLog.e(
                    tag = "ChatIM",
                    message = "mark-read-failed scene=${currentState.target.scene.wireValue} targetId=${currentState.target.id}",
                    throwable = error
                )
                // For example, three failures in a row log three times but toast once, and a
                // success in between allows the toast again.
                if (!readFailureShown) {
                    readFailureShown = true
                    sendEffect(ChatEffect.ShowToast("已读状态同步失败，请稍后重试"))
                }
            }
    }

    private suspend fun loadDurableHistory(
        before: Long? = null,
        beforeId: Int? = null
    ): CustomerServiceHistory? {
        // 仅客服会话有持久历史；向前翻页时缺少 beforeId 无法定位
        if (currentState.target.scene != ImScene.CUSTOMER_SERVICE || (before != null && beforeId == null)) return null
        val repository = customerServiceRepository ?: return null
        val result = repository.history(sessionId = currentState.target.id, beforeAt = before, beforeId = beforeId)
        // Any non-success result is logged and turned into null, so the caller falls back to IM
        // history instead of failing.
        if (result is ApiResult.Success) return result.data
        AppLog.e(
            "CustomerService",
            "持久历史暂不可用，回退近期记录"
        )
        return null
    }

    private fun loadOlder() {
        // This stops overlapping page loads and stops requests after the end of history.
        if (currentState.loadingOlder || currentState.allHistoryLoaded) return
        // The stored cursor is used first, then the oldest shown message; with neither, there is
        // nothing to page from.
        val oldest = currentState.historyCursorTimestamp ?: currentState.messages.firstOrNull()?.timestamp ?: return
        updateState { it.copy(loadingOlder = true, errorMessage = null) }
        launch {
            runCatching {
                val durable = loadDurableHistory(
                    before = oldest,
                    beforeId = currentState.historyCursorId
                )
                val messages = durable?.messages
                    ?: imClient.history(
                        target = currentState.target,
                        beforeTimestamp = oldest,
                        pageSize = HistoryPageSize
                    )
                syncCustomerServiceSession(messages)
                val visibleHistory = filterVisible(
                    messages = messages,
                    currentUserId = currentAccountUserId(),
                    blockedUserIds = currentState.blockedUserIds
                )
                updateState { previous ->
                    previous.copy(
                        loadingOlder = false,
                        allHistoryLoaded = durable?.let { !it.hasMore && it.nextTimestamp == null }
                            ?: (messages.size < HistoryPageSize),
                        messages = mergeRecalledMessages(visibleHistory + previous.messages),
                        historyCursorTimestamp = durable?.nextTimestamp ?: messages.firstOrNull()?.timestamp ?: previous.historyCursorTimestamp,
                        historyCursorId = durable?.takeIf { it.hasMore }?.nextId
                    )
                }
            }.onFailure { error ->
                if (error is CancellationException) throw error
                updateState {
                    it.copy(
                        loadingOlder = false,
                        errorMessage = error.message.toSafeUserMessage("历史消息加载失败")
                    )
                }
                sendEffect(ChatEffect.ShowToast(error.message.toSafeUserMessage("历史消息加载失败")))
            }
        }
    }

    private fun allowConsultationInput(): Boolean {
        val checker = imsSession ?: return true
        // A non-null notice means input is blocked: the composer panel is closed and the notice is
        // shown as a toast.
        val blocker = inputBlockedNotice(checker.state.value) ?: return true
        updateState { it.copy(composerPanel = ChatComposerPanel.NONE) }
        sendEffect(ChatEffect.ShowToast(blocker))
        return false
    }

    private fun send(rawText: String, clientMessageId: String? = null) {
        // The gate runs before the text is checked, so even blank input can show the blocked
        // notice.
        if (!allowConsultationInput()) return
        val text = rawText.trim()
        val user = currentState.currentUser ?: run {
            sendEffect(ChatEffect.ShowToast("消息服务尚未连接"))
            return
        }
        if (text.isBlank()) return
        // A given clientMessageId marks a resend: the id and the original timestamp are reused,
        // and the input field is left alone.
        val messageId = clientMessageId ?: nextClientMessageId()
        val currentMessage = currentState.messages.firstOrNull { it.messageId == messageId }
        val optimistic = ImMessage(
            messageId = messageId,
            targetId = currentState.target.id,
            scene = currentState.target.scene,
            senderId = user.id,
            senderNickname = user.nickname,
            senderAvatarUrl = user.avatarUrl,
            text = text,
            timestamp = currentMessage?.timestamp ?: currentTimeMillis(),
            status = ImMessageStatus.SENDING
        )
        updateState { state ->
            state.copy(
                input = if (clientMessageId == null) "" else state.input,
                messages = if (currentMessage == null) {
                    state.messages + optimistic
                } else {
                    // On a resend the message is replaced where it stands, so its place in the
                    // list does not change.
                    state.messages.map { existing ->
                        if (existing.messageId == messageId) optimistic else existing
                    }
                },
                errorMessage = null
            )
        }
        // The request starts after the state update, so the SENDING message is already shown.
        launch { sendRequest(messageId, text, user) }
    }

}
