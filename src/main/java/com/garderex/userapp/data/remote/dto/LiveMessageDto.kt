/*
 * Decodes a live-room chat message from JSON with kotlinx.serialization and converts it to a
 * domain ChatMessage; every field has a default, so missing keys decode as zero or empty values.
 */
package com.garderex.userapp.data.remote.dto

import com.garderex.userapp.core.util.currentTimeMillis
import com.garderex.userapp.domain.model.ChatMessage
import com.garderex.userapp.domain.model.ChatMessageType
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * SerialName maps the snake_case JSON keys to these properties; roomId is not carried into
 * ChatMessage.
 */
@Serializable
data class LiveMessageDto(
    val id: Long = 0,
    @SerialName("user_id") val userId: Long = 0,
    val username: String = "",
    val nickname: String = "",
    val headimg: String = "",
    @SerialName("member_level") val memberLevel: Int = 0,
    @SerialName("member_level_color") val memberLevelColor: String = "",
    @SerialName("room_id") val roomId: String = "",
    val content: String = "",
    @SerialName("created_at") val createdAt: Long = 0,
) {
    /**
     * Type is always CHAT; a blank nickname falls back to username, and an id of 0 gives id "0"
     * but a null messageId.
     */
    fun toDomain(): ChatMessage = ChatMessage(
        id = id.toString(),
        type = ChatMessageType.CHAT,
        userId = userId,
        nickname = nickname.ifBlank { username },
        avatar = headimg,
        content = content,
        memberLevel = memberLevel,
        memberLevelColor = memberLevelColor,
        // created_at is in seconds; fall back to now when it is missing
        timestamp = createdAt.takeIf { it > 0 }?.times(1000L) ?: currentTimeMillis(),
        serverId = id.takeIf { it > 0 },
    )
}
