/*
 * Saves an edited group name or introduction by sending a full update that keeps the other field
 * and the existing avatar, then refreshes the shown group and closes the editor on success.
 */
package com.garderex.userapp.feature.message

import androidx.compose.runtime.MutableState

import com.garderex.userapp.core.network.ApiResult
import com.garderex.userapp.domain.model.GroupChat
import com.garderex.userapp.domain.repository.GroupChatRepository

internal suspend fun saveGroupInfo(
    target: GroupEditTarget,
    data: GroupChat,
    repository: GroupChatRepository,
    saving: MutableState<Boolean>,
    editValue: MutableState<String>,
    group: MutableState<GroupChat?>,
    editTarget: MutableState<GroupEditTarget?>,
    message: MutableState<String?>
) {
    saving.value = true
    // Only the edited field takes the input; the other keeps its current value.
    val nextName = if (target == GroupEditTarget.NAME) editValue.value.trim() else data.name
    val nextIntroduction = if (target == GroupEditTarget.INTRODUCTION) editValue.value.trim() else data.introduction
    // A null avatar URL is sent as an empty string.
    when (val result = repository.update(data.relationshipId, nextName, nextIntroduction, data.avatarUrl.orEmpty())) {
        is ApiResult.Success -> {
            // The trimmed values are stored, so " Team " is shown as "Team" after saving.
            group.value = data.copy(name = nextName, introduction = nextIntroduction)
            editTarget.value = null
            message.value = "保存成功"
        }
        is ApiResult.Error -> message.value = result.message
        else -> message.value = "保存失败"
    }
    // Reached after every result branch, so saving is cleared on success and on both failure
    // kinds.
    saving.value = false
}
