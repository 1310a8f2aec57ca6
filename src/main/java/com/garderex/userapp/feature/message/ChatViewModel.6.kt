/*
 * Runs the chat screen's two outgoing-media flows: sending a built-in emoji as an image, and
 * picking a local image to send. The emoji flow first inserts or replaces a SENDING placeholder
 * keyed by a client message id. On the IO dispatcher it then waits for the connection, loads the
 * emoji bytes and sends them, and either merges the confirmed message or marks the placeholder
 * failed. The mediaSendActive flag allows only one emoji send at a time, and
 * pendingBeiXiaoBaoEmojis keeps the emoji behind each unconfirmed id. Image picking enforces a 10
 * MB limit and hands accepted files to sendMedia.
 */
package com.garderex.userapp.feature.message

import com.garderex.userapp.core.im.ImClient
import com.garderex.userapp.core.im.ImMediaFile
import com.garderex.userapp.core.im.ImMessage
import com.garderex.userapp.core.im.ImMessageStatus
import com.garderex.userapp.core.im.ImMessageType
import com.garderex.userapp.core.im.ims.ImsSessionController
import com.garderex.userapp.core.mvi.MviViewModel
import com.garderex.userapp.core.platform.ImagePicker
import com.garderex.userapp.core.ui.emoji.BeiXiaoBaoEmoji
import com.garderex.userapp.core.ui.emoji.toImPayload
import com.garderex.userapp.core.util.currentTimeMillis
import com.garderex.userapp.core.util.toSafeUserMessage
import kotlinx.coroutines.CancellationException
import userapp.shared.generated.resources.Res

// The emoji and image sending flows of ChatViewModel and their state updates. They use these
// members declared elsewhere in the class:
//   private fun allowConsultationInput(): Boolean
//   fun sendMedia(type: ImMessageType, file: ImMediaFile, clientMessageId: String? = null)
//   fun handleDiscardedMessage(error: Throwable): Boolean
//   suspend fun awaitGlobalConnection()
//   private fun nextClientMessageId(): String
class ChatViewModel(
    private val imClient: ImClient,
    private val imagePicker: ImagePicker,
    val imsSession: ImsSessionController? = null,
) : MviViewModel<ChatState, ChatEvent, ChatEffect>(ChatState.loading()) {
    /**
     * Holds the emoji for each client message id until the server confirms it. Entries are removed
     * only on success, so a failed send leaves its emoji in place under the same id.
     */
    private val pendingBeiXiaoBaoEmojis: MutableMap<String, BeiXiaoBaoEmoji> = mutableMapOf()
    /**
     * True while an emoji send coroutine runs and cleared in its finally block. An emoji tapped
     * during that time is rejected with a toast rather than queued.
     */
    private var mediaSendActive = false

    private fun toggleEmojiPanel() {
        // Toggles between EMOJI and NONE. If any other panel is open, the emoji panel replaces it.
        val openEmojiPanel = currentState.composerPanel != ChatComposerPanel.EMOJI
        updateState {
            it.copy(
                composerPanel = if (openEmojiPanel) {
                    ChatComposerPanel.EMOJI
                } else {
                    ChatComposerPanel.NONE
                },
            )
        }
    }

    private fun sendBeiXiaoBaoEmoji(emoji: BeiXiaoBaoEmoji, clientMessageId: String? = null) {
        if (!allowConsultationInput()) {
            return
        }
        if (mediaSendActive) {
            sendEffect(ChatEffect.ShowToast("请等待当前媒体消息发送完成"))
            return
        }
        val currentUser = currentState.currentUser ?: run {
            sendEffect(ChatEffect.ShowToast("消息服务尚未连接"))
            return
        }
        // Passing the id of an earlier message makes this call replace that message's placeholder
        // instead of appending a new one.
        val resolvedClientMessageId = clientMessageId ?: nextClientMessageId()
        pendingBeiXiaoBaoEmojis[resolvedClientMessageId] = emoji
        val payload = emoji.toImPayload()
        // A retry replaces the earlier placeholder and keeps its timestamp.
        val previousMessage = currentState.messages.firstOrNull {
            it.messageId == resolvedClientMessageId
        }
        // The placeholder appears immediately with SENDING status, and its payloadJson is the same
        // payload later sent to the server.
        val placeholder = ImMessage(
            messageId = resolvedClientMessageId,
            conversationId = currentState.target.id,
            scene = currentState.target.scene,
            senderId = currentUser.id,
            senderName = currentUser.nickname,
            senderAvatarUrl = currentUser.avatarUrl,
            content = "[表情]",
            timestamp = previousMessage?.timestamp ?: currentTimeMillis(),
            status = ImMessageStatus.SENDING,
            type = ImMessageType.EMOJI,
            payloadType = "emoji",
            payloadJson = payload,
        )
        updateState {
            it.copy(
                messages = if (previousMessage == null) {
                    it.messages + placeholder
                } else {
                    it.messages.map { message ->
                        if (message.messageId == resolvedClientMessageId) placeholder else message
                    }
                },
                composerPanel = ChatComposerPanel.NONE,
                emojiPreview = null,
            )
        }
        // The flag is set before launch, so a second tap made before the coroutine starts already
        // hits the guard above.
        mediaSendActive = true
        launch(dispatchers.io) {
            try {
                awaitGlobalConnection()
                val file = ImMediaFile(
                    bytes = Res.readBytes(emoji.resourcePath),
                    fileName = emoji.fileName,
                    mimeType = "image/png",
                )
                // A non-null notice from the session state aborts the send by throwing. That
                // exception falls into the failure branch below, which marks the placeholder.
                val pendingKind = imsSession?.state?.value?.let { sessionState ->
                    inputBlockedNotice(sessionState)
                }
                if (pendingKind != null) {
                    error("本次接待暂不可发送消息")
                }
                val message = imClient.sendEmoji(
                    target = currentState.target,
                    file = file,
                    payload = payload,
                    fallbackContent = currentUser.nickname,
                    clientMessageId = resolvedClientMessageId,
                )
                pendingBeiXiaoBaoEmojis.remove(resolvedClientMessageId)
                updateState {
                    it.copy(messages = mergeConfirmedMessage(
                        it.messages,
                        message.copy(clientMessageId = message.clientMessageId ?: resolvedClientMessageId),
                    ))
                }
            } catch (throwable: CancellationException) {
                // Cancellation is rethrown rather than handled as a send failure, so the
                // placeholder keeps its SENDING status.
                mediaSendActive = false
                throw throwable
            } catch (throwable: Throwable) {
                // If handleDiscardedMessage consumes the error, the placeholder is left unchanged
                // and no toast is shown.
                if (!handleDiscardedMessage(throwable)) {
                    updateState {
                        it.copy(
                            messages = it.messages.map { message ->
                                if (message.messageId == resolvedClientMessageId) {
                                    message.copy(status = sendFailureStatus(throwable))
                                } else {
                                    message
                                }
                            },
                        )
                    }
                    sendEffect(sendFailureEffect(throwable, "贝小宝表情发送失败，点击重试"))
                }
            } finally {
                mediaSendActive = false
            }
        }
    }

    private fun pickImage() {
        // Ignores the call while mediaBusy is set. The finally block below clears the flag
        // whatever the outcome.
        if (currentState.mediaBusy) return
        updateState { it.copy(composerPanel = ChatComposerPanel.NONE) }
        launch {
            try {
                val file = imagePicker.pickImage()
                // A null result from the picker ends the flow without any message.
                if (file != null) {
                    // The limit is 10 * 1024 * 1024 = 10,485,760 bytes, and a file of exactly that
                    // size is accepted.
                    if (file.bytes.size > 10 * 1024 * 1024) {
                        sendEffect(ChatEffect.ShowToast("图片不能超过10MB"))
                    } else {
                        sendMedia(
                            type = ImMessageType.IMAGE,
                            file = ImMediaFile(
                                bytes = file.bytes,
                                fileName = file.fileName,
                                mimeType = file.mimeType,
                            ),
                        )
                    }
                }
            } catch (throwable: CancellationException) {
                throw throwable
            } catch (throwable: Throwable) {
                // The exception message goes through toSafeUserMessage, with a fallback text for
                // the toast.
                sendEffect(ChatEffect.ShowToast(throwable.message.toSafeUserMessage("图片选择失败")))
            } finally {
                updateState { it.copy(mediaBusy = false) }
            }
        }
    }
}
