/*
 * Immutable snapshot of the chat session: signed-in user, connection state, conversations, recent
 * messages and groups keyed by code.
 */
package com.garderex.userapp.core.im

import com.garderex.userapp.domain.model.GroupChat

/**
 * Defaults describe a disconnected session with no user, nothing loaded and no error.
 */
data class ImSessionState(
    val userId: Long? = null,
    val connectionState: ImConnectionState = ImConnectionState.DISCONNECTED,
    val conversations: List<ImConversation> = emptyList(),
    val recentMessages: List<ImMessage> = emptyList(),
    val groupsByCode: Map<String, GroupChat> = emptyMap(),
    val groupsLoaded: Boolean = false,
    val conversationsLoaded: Boolean = false,
    val error: String? = null
)
