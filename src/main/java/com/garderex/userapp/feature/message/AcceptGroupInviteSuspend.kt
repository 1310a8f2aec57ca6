/*
 * Accepts a group invite through acceptGroupMembership and reports the result to the UI as
 * effects. On success it tries to post a greeting in the group, then shows a toast and opens the
 * group screen. Errors become toasts, and cancellation is rethrown so the coroutine still stops.
 */
package com.garderex.userapp.feature.message

import com.garderex.userapp.core.im.ImScene
import com.garderex.userapp.core.im.ImTarget
import com.garderex.userapp.core.network.ApiResult
import com.garderex.userapp.core.util.toSafeUserMessage
import com.garderex.userapp.domain.repository.GroupChatRepository

import kotlinx.coroutines.CancellationException

internal suspend fun ChatViewModel.acceptGroupInviteSuspend(repository: GroupChatRepository, groupId: String, userId: Long, groupName: String) {
    try {
        val joined = acceptGroupMembership(repository, imClient, groupId, userId)
        if (joined is ApiResult.Success<*>) {
            // The greeting is best effort; a failed send does not undo the join.
            runCatching {
                imClient.sendText(
                    target = ImTarget(id = groupId, scene = ImScene.GROUP, name = groupName),
                    text = "大家好",
                    senderName = currentState.currentUser?.nickname.orEmpty()
                )
            }
            // These effects run after the greeting attempt whatever its outcome.
            sendEffect(ChatEffect.ShowToast("已加入群聊"))
            sendEffect(ChatEffect.OpenGroup(groupId = groupId, groupName = groupName))
        } else if (joined is ApiResult.Error) {
            sendEffect(ChatEffect.ShowToast(joined.message))
        } else {
            // Any ApiResult that is neither Success nor Error falls back to a fixed failure toast.
            sendEffect(ChatEffect.ShowToast("加入群聊失败"))
        }
    } catch (cause: CancellationException) {
        // Rethrown so the Throwable catch below cannot swallow coroutine cancellation.
        throw cause
    } catch (cause: Throwable) {
        // The fixed failure text is the fallback for the exception message.
        sendEffect(ChatEffect.ShowToast(cause.message.toSafeUserMessage("加入群聊失败")))
    }
}
