/*
 * Immutable message screen state that starts in loading, with no conversations, no error and every
 * unread count at zero. totalUnreadCount is stored as its own field, not summed from the category
 * counts.
 */
package com.garderex.userapp.feature.message

import com.garderex.userapp.core.im.ImConversation
import com.garderex.userapp.core.mvi.UiState

data class MessageState(
    val conversations: List<ImConversation> = emptyList(),
    val latestCustomerConversation: ImConversation? = null,
    val customerUnreadCount: Int = 0,
    val chatUnreadCount: Int = 0,
    val likeUnreadCount: Int = 0,
    val followUnreadCount: Int = 0,
    val commentUnreadCount: Int = 0,
    val auditUnreadCount: Int = 0,
    val businessUnreadCount: Int = 0,
    val totalUnreadCount: Int = 0,
    val loading: Boolean = true,
    val error: String? = null,
) : UiState
