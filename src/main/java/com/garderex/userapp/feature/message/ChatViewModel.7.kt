/*
 * Drives the chat screen's media flow: it picks a video, checks its size and sends images or
 * videos as messages that appear in the list at once as SENDING and are later replaced by the
 * server-confirmed copy or marked failed. pickVideo hands a chosen file to sendMedia, which
 * updates state right away and then uploads in a coroutine. The mediaBusy state flag covers only
 * the picking step, while the mediaSendActive field allows one upload at a time. pendingMedia
 * keeps each unconfirmed file by its client message id, so a retry can pass that id back in as
 * existingMessageId.
 */
package com.garderex.userapp.feature.message

import com.garderex.userapp.core.im.ImClient
import com.garderex.userapp.core.im.ImMediaFile
import com.garderex.userapp.core.im.ImMessage
import com.garderex.userapp.core.im.ImMessageStatus
import com.garderex.userapp.core.im.ImMessageType
import com.garderex.userapp.core.im.ims.ImsSessionController
import com.garderex.userapp.core.mvi.MviViewModel
import com.garderex.userapp.core.platform.VideoPicker
import com.garderex.userapp.core.util.currentTimeMillis
import com.garderex.userapp.core.util.toSafeUserMessage
import java.util.concurrent.CancellationException

class ChatViewModel(
) : MviViewModel<ChatState, ChatEvent, ChatEffect>() {
    /**
     * Exposed publicly; when present, its current state value is checked before each upload to see
     * whether input is blocked.
     */
    val imsSession: ImsSessionController? = CoreGraph.imsSession
    private val imClient: ImClient = CoreGraph.imClient
    private val videoPicker: VideoPicker = CoreGraph.videoPicker
    /**
     * Set only after the optimistic message is in state and cleared in the upload's finally block,
     * so early returns never leave it stuck.
     */
    private var mediaSendActive = false

    /**
     * An entry is removed only on confirmed success, so failed or discarded sends keep their file
     * for a later resend.
     */
    private val pendingMedia = mutableMapOf<String, PendingMedia>()

    private fun markImagePickerBusy(state: ChatState): ChatState =
        state.copy(composerPanel = ChatComposerPanel.NONE, mediaBusy = true)

    private fun pickVideo() {
        if (currentState.mediaBusy) return
        updateState { copy(composerPanel = ChatComposerPanel.NONE, mediaBusy = true) }
        launch {
            try {
                videoPicker.pickVideo()?.let { video ->
                    if (video.bytes.size > 25 * 1024 * 1024) {
                        sendEffect(ChatEffect.ShowToast("视频不能超过25MB"))
                    } else {
                        sendMedia(
                            type = ImMessageType.VIDEO,
                            file = ImMediaFile(
                                bytes = video.bytes,
                                fileName = video.fileName,
                                mimeType = video.mimeType,
                            ),
                        )
                    }
                }
            } catch (error: CancellationException) {
                // Cancellation is rethrown so a cancelled picker job stops instead of being shown
                // as a pick failure.
                throw error
            } catch (error: Throwable) {
                sendEffect(ChatEffect.ShowToast(toSafeUserMessage(error.message, "视频选择失败")))
            } finally {
                // This clears once sendMedia has launched its upload, not when the upload ends;
                // mediaSendActive tracks the upload.
                updateState { copy(mediaBusy = false) }
            }
        }
    }

    private fun sendMedia(
        type: ImMessageType,
        file: ImMediaFile,
        existingMessageId: String? = null,
    ) {
        if (!allowConsultationInput()) return
        if (type != ImMessageType.IMAGE && type != ImMessageType.VIDEO) return
        if (mediaSendActive) {
            sendEffect(ChatEffect.ShowToast("请等待当前媒体消息发送完成"))
            return
        }
        val sender = currentState.currentUser ?: run {
            sendEffect(ChatEffect.ShowToast("消息服务尚未连接"))
            return
        }
        // Reusing an existing id makes this call a resend of a message already in the list.
        val messageId = existingMessageId ?: nextClientMessageId()
        val label = when (type) {
            ImMessageType.IMAGE -> "[图片]"
            ImMessageType.VIDEO -> "[视频]"
            else -> throw NoWhenBranchMatchedException()
        }
        pendingMedia[messageId] = PendingMedia(type, file)
        // Looked up before the state update so a resend keeps its original timestamp and list
        // position.
        val existingMessage = currentState.messages.find { it.messageId == messageId }
        val pendingMessage = ImMessage(
            messageId = messageId,
            targetId = currentState.target.id,
            scene = currentState.target.scene,
            senderId = sender.id,
            senderName = sender.nickname,
            senderAvatarUrl = sender.avatarUrl,
            content = label,
            messageType = type,
            durationSeconds = file.durationSeconds,
            timestamp = existingMessage?.timestamp ?: currentTimeMillis(),
            status = ImMessageStatus.SENDING,
        )
        updateState {
            // A new send is appended, while a resend replaces the old entry in place and so never
            // duplicates it.
            val messages = if (existingMessage == null) {
                this.messages + pendingMessage
            } else {
                this.messages.map { message -> if (message.messageId == messageId) pendingMessage else message }
            }
            copy(messages = messages, errorMessage = null)
        }
        mediaSendActive = true
        launch {
            try {
                // Waiting happens inside the coroutine, so the SENDING message is visible while
                // the connection is pending.
                awaitGlobalConnection()
                val inputBlockedMessage = imsSession
                    ?.state
                    ?.value
                    ?.let(::inputBlockedNotice)
                // error() throws IllegalStateException, which the generic catch below turns into a
                // failed status for this message.
                if (inputBlockedMessage != null) error("本次接待暂不可发送消息")
                val confirmed = when (type) {
                    ImMessageType.IMAGE -> imClient.sendImage(
                        target = currentState.target,
                        file = file,
                        senderName = sender.nickname,
                        clientMessageId = messageId,
                    )
                    ImMessageType.VIDEO -> imClient.sendVideo(
                        target = currentState.target,
                        file = file,
                        senderName = sender.nickname,
                        clientMessageId = messageId,
                    )
                    else -> throw NoWhenBranchMatchedException()
                }
                pendingMedia.remove(messageId)
                updateState {
                    copy(
                        messages = mergeConfirmedMessage(
                            messages = messages,
                            confirmed = confirmed.copy(clientMessageId = confirmed.clientMessageId ?: messageId),
                        ),
                    )
                }
            } catch (error: CancellationException) {
                throw error
            } catch (error: Throwable) {
                // When the error is handled as a discarded message, the status is left unchanged
                // and no failure effect is sent, but the finally block still clears
                // mediaSendActive.
                if (handleDiscardedMessage(error)) return@launch
                updateState {
                    copy(
                        messages = messages.map { message ->
                            if (message.messageId == messageId) {
                                message.copy(status = sendFailureStatus(error))
                            } else {
                                message
                            }
                        },
                    )
                }
                sendEffect(sendFailureEffect(error, "媒体消息发送失败"))
            } finally {
                mediaSendActive = false
            }
        }
    }

}
