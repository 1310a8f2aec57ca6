/*
 * Flips a group's showOnProfile flag on the server and mirrors the result into Compose state,
 * sending failures to the message state.
 */
package com.garderex.userapp.feature.message

import androidx.compose.runtime.MutableState

import com.garderex.userapp.core.network.ApiResult
import com.garderex.userapp.domain.model.GroupChat
import com.garderex.userapp.domain.repository.GroupChatRepository

internal suspend fun toggleShowOnProfile(repository: GroupChatRepository, chatCode: String, data: GroupChat, group: MutableState<GroupChat?>, message: MutableState<String?>, saving: MutableState<Boolean>) {
    try {
        val nextVisible = !data.showOnProfile
        // On success only showOnProfile is replaced in the current group state, which stays null
        // if it was null; saving is never raised here, so the caller sets it beforehand.
        when (val result = repository.setVisibility(chatCode, nextVisible)) {
            is ApiResult.Success -> group.value = group.value?.copy(showOnProfile = !data.showOnProfile)
            is ApiResult.Error -> message.value = result.message
            else -> message.value = "设置失败，请重试"
        }
    } finally {
        // The saving flag is cleared even when the request throws.
        saving.value = false
    }
}
