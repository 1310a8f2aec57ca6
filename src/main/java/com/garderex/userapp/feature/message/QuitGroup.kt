/*
 * Leaves a group through the repository and, on success, clears local IM state for its chat before
 * calling the exit callback; failures only set the message.
 */
package com.garderex.userapp.feature.message

import androidx.compose.runtime.MutableState

import com.garderex.userapp.core.im.ImClient
import com.garderex.userapp.core.network.ApiResult
import com.garderex.userapp.domain.model.GroupChat
import com.garderex.userapp.domain.repository.GroupChatRepository

internal suspend fun quitGroup(
    repository: GroupChatRepository,
    data: GroupChat,
    imClient: ImClient,
    onExited: () -> Unit,
    userId: MutableState<Long>,
    message: MutableState<String?>
) {
    when (val result = repository.quit(data.relationshipId, data.chatCode, userId.value)) {
        is ApiResult.Success -> {
            // Runs before onExited, so local chat state is already cleared when the caller's exit
            // handling starts.
            clearGroupImState(imClient, data.chatCode)
            onExited()
        }
        is ApiResult.Error -> message.value = result.message
        else -> message.value = "退出失败"
    }
}
