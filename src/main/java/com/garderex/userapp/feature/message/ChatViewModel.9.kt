/*
 * Handles chat-screen actions that go beyond plain messaging: a one-page look back through older
 * history for customer service session events, reporting or blocking a message's sender, and
 * accepting a group invite. Each action starts by finding its message by id in currentState, then
 * calls a repository and reports back through updateState and sendEffect. The user id used
 * throughout comes from currentAccountUserId and is 0 when no numeric account id is present. The
 * one piece of shared mutable state is the history-lookup job. It allows only one lookup at a
 * time.
 */
package com.garderex.userapp.feature.message

import com.garderex.userapp.core.im.ImConnectionState
import com.garderex.userapp.core.im.ImMediaFile
import com.garderex.userapp.core.im.ImMessage
import com.garderex.userapp.core.im.ImMessageType
import com.garderex.userapp.core.im.ImScene
import com.garderex.userapp.core.im.ImTarget
import com.garderex.userapp.core.im.normalizeImUserId
import com.garderex.userapp.core.mvi.MviViewModel
import com.garderex.userapp.domain.model.ReportTargetType
import com.garderex.userapp.domain.model.canReportOrBlockUser
import com.garderex.userapp.domain.repository.ContentSafetyRepository
import com.garderex.userapp.domain.repository.GroupChatRepository
import kotlinx.coroutines.Job

/**
 * Both repositories may be null. Without contentSafetyRepository, report and block return
 * silently. Without groupChatRepository, accepting an invite shows the expired-invite toast.
 */
class ChatViewModel(
    private val contentSafetyRepository: ContentSafetyRepository?,
    private val groupChatRepository: GroupChatRepository?,
) : MviViewModel<ChatState, ChatEvent, ChatEffect>() {
    /**
     * Holds the running older-history lookup so that a second one is not started while it is still
     * active.
     */
    private var customerServiceSessionLookupJob: Job? = null
    /**
     * When true, the older-history lookup is skipped entirely.
     */
    private var customerServiceSessionHistoryScanned = false

    // When the latest page is full, looks one page further back for customer service session events.
    private fun recoverCustomerServiceSessionFromOlderHistory(latestMessages: List<ImMessage>) {
        // Proceeds only in a customer service chat, when no lookup is active and the flag is
        // unset, and when the latest page is full. For example, 20 messages passes, while 19 is
        // taken to mean there is no older page.
        if (currentState.target.scene != ImScene.CUSTOMER_SERVICE ||
            customerServiceSessionHistoryScanned ||
            customerServiceSessionLookupJob?.isActive == true ||
            latestMessages.size < ChatDefaultMessageLimit
        ) {
            return
        }

        // The oldest loaded timestamp becomes the cursor, so the load asks for up to 20 messages
        // from before it.
        val firstLoadedTimestamp = latestMessages.minOfOrNull { it.timestamp } ?: return
        customerServiceSessionLookupJob = launch {
            // The coroutine's own Job is read from its context and handed to
            // finishCustomerServiceSessionLookup along with the load.
            val lookupJob = coroutineContext[Job]
            finishCustomerServiceSessionLookup(lookupJob) {
                repository.loadHistory(
                    target = currentState.target,
                    beforeTimestamp = firstLoadedTimestamp,
                    limit = ChatDefaultMessageLimit,
                    force = true
                )
            }
                .onSuccess { pagedMessages ->
                    if (pagedMessages.any { message ->
                            message.scene == ImScene.CUSTOMER_SERVICE &&
                                message.containsCustomerServiceSessionEvent()
                        }
                    ) {
                        // A single customer service message with a session event anywhere in the
                        // older page is enough to mark the whole target read.
                        repository.markAllRead(currentState.target)
                    }
                }
                .onFailure { error ->
                    ImLog.w(error) {
                        "Failed to recover customer service session state from older history"
                    }
                }
        }.also { job ->
            job.invokeOnCompletion {
                // The field is cleared only if it still points at this job, so a lookup that
                // replaced it is not forgotten when an earlier one completes.
                if (customerServiceSessionLookupJob === job) {
                    customerServiceSessionLookupJob = null
                }
            }
        }
    }

    private fun reportMessage(messageId: String) {
        // An unknown message id, a sender id that does not normalize, a missing repository or a
        // refused canReportOrBlockUser check all end the action without any toast.
        val message = currentState.messages.firstOrNull { it.messageId == messageId } ?: return
        val reporterId = currentAccountUserId()
        val reportedUserId = normalizeImUserId(message.senderId) ?: return
        val repository = contentSafetyRepository ?: return
        if (!canReportOrBlockUser(reporterId, reportedUserId)) return
        // Group chats report as GROUP_MESSAGE and every other scene as PRIVATE_MESSAGE. The
        // message text is sent as the preview.
        repository.report(
            reporterUserId = reporterId,
            targetType = if (currentState.target.scene == ImScene.GROUP) ReportTargetType.GROUP_MESSAGE else ReportTargetType.PRIVATE_MESSAGE,
            targetId = message.messageId,
            reportedUserId = reportedUserId,
            reportedUserName = message.senderName,
            targetPreview = message.text,
            reason = "不良内容",
        )
        sendEffect(ChatEffect.ShowToast("举报已记录"))
    }

    private fun blockMessageSender(messageId: String) {
        val message = currentState.messages.firstOrNull { it.messageId == messageId } ?: return
        val blockerId = currentAccountUserId()
        val blockedUserId = normalizeImUserId(message.senderId) ?: return
        val repository = contentSafetyRepository ?: return
        if (!canReportOrBlockUser(blockerId, blockedUserId)) return
        // If the block fails, the toast is shown and both the report and the state update are
        // skipped.
        if (!repository.blockUser(blockerId, blockedUserId, message.senderName)) {
            sendEffect(ChatEffect.ShowToast("无法屏蔽该用户"))
            return
        }
        // A successful block also files a report, using a reason that differs from the one used by
        // reportMessage.
        repository.report(
            reporterUserId = blockerId,
            targetType = if (currentState.target.scene == ImScene.GROUP) ReportTargetType.GROUP_MESSAGE else ReportTargetType.PRIVATE_MESSAGE,
            targetId = message.messageId,
            reportedUserId = blockedUserId,
            reportedUserName = message.senderName,
            targetPreview = message.text,
            reason = "屏蔽用户",
        )
        // The full blocked list is read back from the repository rather than appending one id, and
        // the visible messages are then filtered against it.
        val blockedIds = repository.blockedUserIds(blockerId)
        updateState {
            it.copy(
                messages = it.messages.filterVisible(blockerId, blockedIds),
                blockedUserIds = blockedIds,
            )
        }
        sendEffect(ChatEffect.ShowToast("已屏蔽该用户"))
    }

    private fun acceptGroupInvite(messageId: String) {
        val message = currentState.messages.firstOrNull { it.messageId == messageId } ?: return
        // Missing payload keys become empty strings. A blank group name falls back to a default
        // label.
        val groupId = message.customPayload["groupId"].orEmpty()
        val groupName = message.customPayload["groupName"].orEmpty().ifBlank { "群聊" }
        val currentUserId = currentAccountUserId()
        // An account id of 0 or below means there is no usable signed-in user, so the invite is
        // treated as expired.
        if (message.customType != "invite" || groupId.isBlank() || currentUserId <= 0L) {
            sendEffect(ChatEffect.ShowToast("群聊邀请已失效"))
            return
        }
        // Only ACCEPT continues on to the repository. OPEN_GROUP navigates straight to the group
        // and INVALID_RECIPIENT only shows a toast.
        when (resolveGroupInviteAction(message, currentUserId)) {
            GroupInviteAction.OPEN_GROUP -> {
                sendEffect(ChatEffect.OpenGroup(groupId, groupName))
                return
            }
            GroupInviteAction.INVALID_RECIPIENT -> {
                sendEffect(ChatEffect.ShowToast("该群聊邀请不属于当前账号"))
                return
            }
            GroupInviteAction.ACCEPT -> Unit
        }
        val repository = groupChatRepository ?: run {
            sendEffect(ChatEffect.ShowToast("群聊邀请已失效"))
            return
        }
        // OpenGroup is sent only after acceptInvite has returned.
        launch {
            repository.acceptInvite(groupId, currentUserId)
            sendEffect(ChatEffect.OpenGroup(groupId, groupName))
        }
    }

    /**
     * A null user or a non-numeric rawUserId yields 0, which the callers treat as no account.
     */
    private fun currentAccountUserId(): Long =
        currentState.currentUser?.rawUserId?.toLongOrNull() ?: 0L

    /**
     * Clears both progress flags before recording the error, so a failure during a load or a send
     * never leaves a spinner showing.
     */
    private fun fail(message: String) {
        updateState { it.copy(isLoading = false, isSending = false, errorMessage = message) }
        sendEffect(ChatEffect.ShowToast(message))
    }

    private data class PendingMedia(
        val type: ImMessageType,
        val file: ImMediaFile
    )

    /**
     * Scene and id must both match, so the same id in a different scene does not belong to the
     * target.
     */
    private fun ImMessage.belongsTo(target: ImTarget): Boolean =
        scene == target.scene && targetId == target.id

    /**
     * For target t1 and message id m1 the key is scene|t1|m1. A blank message id is replaced by
     * sender, timestamp and type joined with the same separator.
     */
    private fun ImMessage.globalIdentity(): String =
        "$scene|$targetId|${messageId.ifBlank { "$senderId|$timestamp|$type" }}"

    /**
     * Only CONNECTED counts, so every connecting or failed state blocks sending.
     */
    private fun ImConnectionState.isSendCapable(): Boolean = this == ImConnectionState.CONNECTED

    private companion object {
        /**
         * Serves both as the page size for loading history and as the full-page threshold that
         * triggers the older lookup.
         */
        const val ChatDefaultMessageLimit = 20
    }
}
