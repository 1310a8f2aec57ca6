/*
 * Holds one conversation's list entry: identity, scene, display data, last message preview and
 * unread count.
 */
package com.garderex.userapp.core.im

data class ImConversation(
    val id: String,
    val scene: ImScene,
    val name: String,
    val avatarUrl: String?,
    val lastMessage: String,
    val lastSenderName: String = "",
    val lastMessageTimestamp: Long,
    val unreadCount: Int,
)
