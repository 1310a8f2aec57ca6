/*
 * Immutable value for one chat message of any kind: text, media or custom payload; optional fields
 * default to a sent, unrecalled text message with no media.
 */
package com.garderex.userapp.core.im

data class ImMessage(
    val messageId: String,
    val targetId: String,
    val scene: ImScene,
    val senderId: String,
    val senderName: String,
    val senderAvatarUrl: String?,
    val text: String,
    val timestamp: Long,
    val status: ImMessageStatus = ImMessageStatus.SENT,
    val recalled: Boolean = false,
    val type: ImMessageType = ImMessageType.TEXT,
    val mediaUrl: String? = null,
    val thumbnailUrl: String? = null,
    val durationSeconds: Int = 0,
    val mediaWidth: Int = 0,
    val mediaHeight: Int = 0,
    val customType: String? = null,
    val customPayload: Map<String, String> = emptyMap(),
    val clientMessageId: String? = null
)
