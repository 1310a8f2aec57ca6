/*
 * Immutable UI state for the paged audit notice list: the loaded items, the last loaded page,
 * separate loading flags and errors for initial load, refresh and append.
 */
package com.garderex.userapp.feature.message

import com.garderex.userapp.core.mvi.UiState
import com.garderex.userapp.domain.model.MessageAuditNotice

data class MessageAuditState(
    val items: List<MessageAuditNotice> = emptyList(),
    val page: Int = 0,
    val loading: Boolean = false,
    val refreshing: Boolean = false,
    val loadingMore: Boolean = false,
    val hasMore: Boolean = false,
    val error: String? = null,
    val loadMoreError: String? = null,
) : UiState
