/*
 * Handles retrying, discarding and merging the user's chat messages, and tracks the
 * customer-service session. A retry marks the bubble RECOVERING and waits for a send-capable
 * connection. It then asks the server for the stored copy and otherwise resends the payload from
 * pendingMedia or pendingBeiXiaoBaoEmojis. Those maps are keyed by client message id and emptied
 * when the server confirms the message or discards the request. Session events go through
 * appendOrReplace or syncCustomerServiceSession and are applied only in timestamp order. Each
 * applied event updates customerServiceAccepted and is reported to platformReporter.
 */
package com.garderex.userapp.feature.message

import com.garderex.userapp.core.im.ImClient
import com.garderex.userapp.core.im.ImConnectionState
import com.garderex.userapp.core.im.ImMessage
import com.garderex.userapp.core.im.ImMessageDiscardedException
import com.garderex.userapp.core.im.ImMessageStatus
import com.garderex.userapp.core.im.ImMessageType
import com.garderex.userapp.core.im.ImScene
import com.garderex.userapp.core.im.canRetry
import com.garderex.userapp.core.im.normalizeImUserId
import com.garderex.userapp.core.mvi.MviViewModel
import com.garderex.userapp.core.ui.emoji.BeiXiaoBaoEmoji
import java.util.UUID
import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.withTimeoutOrNull

// This file shows a middle section of ChatViewModel: retrying failed messages, discarding
// pending ones, waiting for the connection to become usable, and tracking the customer
// service session. Members used here but declared in other parts:
//   private fun send(rawText: String, clientMessageId: String)
//   private fun sendBeiXiaoBaoEmoji(emoji: BeiXiaoBaoEmoji, clientMessageId: String)
//   private fun sendMedia(type: ImMessageType, file: ImMediaFile, clientMessageId: String)
//   private fun currentAccountUserId(): Long
//   internal fun ImConnectionState.isSendCapable(): Boolean
//   private class PendingMedia
class ChatViewModel(
    private val imClient: ImClient,
    private val storeProperty: StateFlow<Property?>,
    private val platformReporter: CustomerServicePlatformReporter,
    private val imageCache: OrderServiceImageCache? = null,
    private val accountManager: AccountManager? = null,
    private val uuid: () -> String = { UUID.randomUUID().toString() },
) : MviViewModel<ChatState, ChatEvent, ChatEffect>(ChatState()) {
    // Per-instance prefix for local ids, e.g. a lowercased platform name followed by a random
    // UUID, so ids from different view models do not collide.
    private val clientInstanceId = "${PlatformType.current.name.lowercase()}-${uuid()}"

    companion object {
        /**
         * Upper bound, 30 seconds, for awaitGlobalConnection.
         */
        private const val SEND_GATE_TIMEOUT_MILLIS = 30_000L
    }

    private var temporaryId = 0L
    private var screenVisible = false
    // Timestamp 0 and a null id mean no session event has been applied yet.
    private var customerServiceAccepted = false
    private var customerServiceSessionEventTimestamp = 0L
    private var customerServiceSessionEventId: String? = null
    // Payloads are kept so that failed images, videos and emojis can be resent. Entries are
    // removed on server confirmation or on discard.
    private val pendingMedia = mutableMapOf<String, PendingMedia>()
    private val pendingBeiXiaoBaoEmojis = mutableMapOf<String, BeiXiaoBaoEmoji>()

    private fun retry(id: String) {
        // An unknown id or a status that cannot be retried returns silently.
        val current = currentState.messages.firstOrNull { it.messageId == id && it.status.canRetry } ?: return
        // The status changes before launch, so the UI shows progress before the coroutine
        // suspends.
        updateState { copy(messages = messages.map { if (it.messageId == id) it.copy(status = ImMessageStatus.RECOVERING) else it }) }
        launch {
            try {
                awaitGlobalConnection()
                // The lookup uses the client message id and falls back to the message id. The
                // target is read after the connection wait.
                val recovered = imClient.recoverMessage(currentState.target, current.clientMessageId ?: id)
                // A null result means the server has no copy, so the original payload is sent
                // again.
                if (recovered != null) appendOrReplace(recovered) else retryPayload(current)
            } catch (cause: CancellationException) {
                // Rethrown so that cancelling the scope is not shown as a failed send.
                throw cause
            } catch (cause: Throwable) {
                // A discarded request removes the bubble instead of marking it failed.
                if (handleDiscardedMessage(cause)) return@launch
                updateState {
                    copy(
                        messages = messages.map {
                            if (it.messageId == id) it.copy(status = sendFailureStatus(cause)) else it
                        },
                    )
                }
                sendEffect(sendFailureEffect(cause, "消息恢复失败，请稍后重试"))
            }
        }
    }

    internal fun handleDiscardedMessage(error: Throwable): Boolean {
        // Every other error returns false, so callers keep their normal failure handling.
        val discarded = error as? ImMessageDiscardedException ?: return false
        discardPendingMessage(discarded.requestId)
        return true
    }

    internal fun discardPendingMessage(requestId: String) {
        pendingMedia.remove(requestId)
        pendingBeiXiaoBaoEmojis.remove(requestId)
        updateState {
            copy(
                messages = messages.filterNot {
                    // Removes only own messages that are not SENT and match requestId by either
                    // id. A confirmed message stays even when its id matches.
                    it.status != ImMessageStatus.SENT &&
                        it.senderId == currentUser?.id &&
                        (it.messageId == requestId || it.clientMessageId == requestId)
                },
            )
        }
    }

    private fun retryPayload(failed: ImMessage) {
        val id = failed.messageId
        // Resets to FAILED first, so every branch that cannot resend leaves a retryable bubble
        // rather than one stuck in RECOVERING.
        updateState {
            copy(
                messages = messages.map {
                    if (it.messageId == id) it.copy(status = ImMessageStatus.FAILED) else it
                },
            )
        }

        if (failed.type == ImMessageType.TEXT) {
            // Text is resent from the message itself, passing the same id as the client message
            // id.
            send(failed.text, id)
            return
        }

        if (failed.type == ImMessageType.EMOJI) {
            // Emoji payloads live only in memory. A missing entry leads to a toast asking the user
            // to choose again.
            val emoji = pendingBeiXiaoBaoEmojis[id]
            if (emoji != null) {
                sendBeiXiaoBaoEmoji(emoji, id)
            } else {
                sendEffect(ChatEffect.ShowToast("表情已失效，请重新选择"))
            }
            return
        }

        // Apart from text and emoji, only images and videos can be resent.
        if (failed.type != ImMessageType.IMAGE && failed.type != ImMessageType.VIDEO) {
            sendEffect(ChatEffect.ShowToast("该消息不支持重新发送"))
            return
        }

        val payload = pendingMedia[id]
        if (payload != null) {
            sendMedia(payload.type, payload.file, id)
        } else {
            sendEffect(ChatEffect.ShowToast("媒体文件已失效，请重新选择"))
        }
    }

    internal suspend fun awaitGlobalConnection() {
        // Fast path: returns without suspending when the connection is already usable.
        if (imClient.connectionState.value.isSendCapable()) return
        // first suspends until a send-capable state is emitted. On timeout the result is null.
        val ready = withTimeoutOrNull(SEND_GATE_TIMEOUT_MILLIS) {
            imClient.connectionState.first { it.isSendCapable() }
        }
        // check throws IllegalStateException with this text, which retry turns into a failure
        // status and a toast.
        check(ready?.isSendCapable() == true) { "消息服务正在连接，请稍后重试" }
    }

    private fun nextClientMessageId(): String {
        // Incremented before use, so ids run "local-<instance>-1", "-2", and so on.
        temporaryId += 1
        return "local-$clientInstanceId-$temporaryId"
    }

    private fun appendOrReplace(message: ImMessage) {
        // Runs before the filters below, so probe and blocked messages still update the session
        // state.
        updateCustomerServiceSession(message)
        if (isCustomerServicePlatformProbe(message)) return
        val senderId = normalizeImUserId(message.senderId)
        val isSelf = senderId == currentAccountUserId()
        // Messages from blocked users are dropped. Own messages are never dropped, since their ids
        // are compared after normalizing.
        if (!isSelf && senderId in currentState.blockedUserIds) return
        // A confirmed own message frees the retry payloads held under its client id.
        if (message.senderId == currentState.currentUser?.id) {
            message.clientMessageId?.let {
                pendingMedia.remove(it)
                pendingBeiXiaoBaoEmojis.remove(it)
            }
        }
        updateState {
            copy(messages = mergeConfirmedMessage(messages, message))
        }
    }

    internal fun syncCustomerServiceSession(messages: List<ImMessage>): Boolean {
        // Outside the customer-service scene, returns false without touching any state.
        if (currentState.target.scene != ImScene.CUSTOMER_SERVICE) return false
        // Picks the newest message that carries session acceptance. On equal timestamps
        // maxByOrNull keeps the first one. Returns false when there is none.
        val latest = messages.mapNotNull { message ->
            customerServiceSessionAccepted(message)?.let { message to it }
        }.maxByOrNull { (message, _) -> message.timestamp }?.first ?: return false
        updateCustomerServiceSession(latest)
        return true
    }

    private fun updateCustomerServiceSession(message: ImMessage) {
        // A null result means the message is not a session event.
        val sendAllowed = customerServiceSessionAccepted(message) ?: return
        // Example: with stored timestamp 100 and id "a", an event at 99 is ignored, 100 with "a"
        // is ignored, and 100 with "b" is applied.
        if (
            message.timestamp < customerServiceSessionEventTimestamp ||
            (
                message.timestamp == customerServiceSessionEventTimestamp &&
                    message.messageId == customerServiceSessionEventId
                )
        ) {
            return
        }
        // Only newer session events are applied; the same event merged again is ignored.
        platformReporter.sessionChanged()
        customerServiceSessionEventTimestamp = message.timestamp
        customerServiceSessionEventId = message.messageId
        setCustomerServiceAccepted(sendAllowed, sendAllowed)
    }

    private fun setCustomerServiceAccepted(accepted: Boolean, sendCapable: Boolean) {
        customerServiceAccepted = accepted
        // The reporter counts acceptance only when sending is also allowed.
        // updateCustomerServiceSession passes the same value for both.
        platformReporter.update(screenVisible, accepted && sendCapable, imClient.connectionState.value)
    }
}
