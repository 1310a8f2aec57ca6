/*
 * An immutable chat room entry whose defaults let system events leave out sender fields; the
 * timestamp is taken when the entry is constructed.
 */
package com.garderex.userapp.domain.model

import com.garderex.userapp.core.util.currentTimeMillis

data class ChatMessage(
    val id: String,
    val type: ChatMessageType,
    val userId: Long = 0L,
    val nickname: String = "",
    val avatar: String = "",
    val content: String = "",
    val memberLevel: Int = 0,
    val memberLevelColor: String = "",
    val timestamp: Long = currentTimeMillis(),
    val serverId: Long? = null,
    val reconcileAfterServerId: Long? = null,
)
