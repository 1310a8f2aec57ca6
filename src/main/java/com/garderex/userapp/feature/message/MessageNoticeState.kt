/*
 * Immutable UiState snapshot of the message-notice list, holding loaded notices, paging position,
 * and separate flags and errors for each loading mode.
 */
package com.garderex.userapp.feature.message

import com.garderex.userapp.core.mvi.UiState
import com.garderex.userapp.domain.model.MessageNotice

data class MessageNoticeState(
    val currentUserId: Long = 0L,
    val items: List<MessageNotice> = emptyList(),
    val page: Int = 0,
    val loading: Boolean = false,
    val refreshing: Boolean = false,
    val loadingMore: Boolean = false,
    val hasMore: Boolean = false,
    val error: String? = null,
    val loadMoreError: String? = null,
    val followLoadingUserIds: Set<Long> = emptySet()
) : UiState
