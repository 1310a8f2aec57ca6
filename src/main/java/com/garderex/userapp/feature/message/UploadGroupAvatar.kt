/*
 * Picks an image, uploads it, then writes the returned URL into the group through a full update
 * that keeps the name and introduction; the upload step and the update step each report their own
 * failure message.
 */
package com.garderex.userapp.feature.message

import androidx.compose.runtime.MutableState

import com.garderex.userapp.core.network.ApiResult
import com.garderex.userapp.core.platform.ImagePicker
import com.garderex.userapp.domain.model.GroupChat
import com.garderex.userapp.domain.repository.GroupChatRepository

internal suspend fun uploadGroupAvatar(imagePicker: ImagePicker, repository: GroupChatRepository, data: GroupChat, saving: MutableState<Boolean>, group: MutableState<GroupChat?>, message: MutableState<String?>) {
    // A null pick ends the call before saving is raised, so no busy state is shown.
    val image = imagePicker.pickImage() ?: return
    saving.value = true
    when (val uploadResult = repository.uploadAvatar(image.bytes, image.fileName, image.mimeType)) {
        is ApiResult.Success -> {
            val avatarUrl = uploadResult.data
            when (val updateResult = repository.update(data.relationshipId, data.name, data.introduction, avatarUrl)) {
                is ApiResult.Success -> {
                    // Local state changes only after both the upload and the update succeed, so an
                    // image whose update fails is not applied.
                    group.value = data.copy(avatarUrl = avatarUrl)
                    message.value = "群头像更新成功"
                }
                is ApiResult.Error -> message.value = updateResult.message
                else -> message.value = "群头像更新失败"
            }
        }
        is ApiResult.Error -> message.value = uploadResult.message
        else -> message.value = "群头像上传失败"
    }
    saving.value = false
}
