/*
 * Sends one text message whose placeholder is held in state under the temporary id tempId. It
 * waits for the global connection and refuses to send while inputBlockedNotice returns a notice
 * for the session state. On success it merges the server's confirmed message into state, keeping
 * tempId as clientMessageId when the server returns none. On failure, unless
 * handleDiscardedMessage takes the error, the placeholder gets a failure delivery status and a
 * retry effect is sent; cancellation is always rethrown.
 */
package com.garderex.userapp.feature.message

import com.garderex.userapp.core.im.ImUser
import com.garderex.userapp.core.util.AppLog

import kotlinx.coroutines.CancellationException

internal suspend fun ChatViewModel.sendMessageJob(
    tempId: String,
    text: String,
    user: ImUser
) {
    try {
        AppLog.d(
            "ChatIM",
            "send-start clientMessageId=$tempId scene=${currentState.target.scene.wireValue} targetId=${currentState.target.id} connection=${imClient.connectionState.value}"
        )
        awaitGlobalConnection()
        val blockedNotice = imsSession?.state?.value?.inputBlockedNotice()
        // check throws an IllegalStateException, which lands in the general failure branch below
        // and marks the placeholder as failed.
        check(blockedNotice == null) { "本次接待暂不可发送消息" }
        val sent = imClient.sendText(currentState.target, text, user.nickname, tempId)
        AppLog.d(
            "ChatIM",
            "send-success clientMessageId=$tempId serverMessageId=${sent.messageId} connection=${imClient.connectionState.value}"
        )
        updateState { current ->
            current.copy(
                messages = mergeConfirmedMessage(
                    current.messages,
                    sent.copy(clientMessageId = sent.clientMessageId ?: tempId)
                )
            )
        }
    } catch (error: CancellationException) {
        throw error
    } catch (error: Throwable) {
        if (handleDiscardedMessage(error)) return
        AppLog.e(
            "ChatIM",
            "send-failed clientMessageId=$tempId connection=${imClient.connectionState.value} exception=${error::class.simpleName}"
        )
        updateState { current ->
            current.copy(
                messages = current.messages.map { message ->
                    if (message.messageId == tempId) {
                        message.copy(status = sendFailureStatus(error))
                    } else {
                        message
                    }
                }
            )
        }
        sendEffect(sendFailureEffect(error, "发送失败，点击消息重试"))
    }
}
