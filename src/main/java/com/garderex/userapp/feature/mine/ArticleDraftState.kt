/*
 * UI state for the drafts list: loaded articles, flags for first load, refresh and paging, and
 * separate messages for load and load-more errors.
 */
package com.garderex.userapp.feature.mine

import com.garderex.userapp.core.mvi.UiState
import com.garderex.userapp.domain.model.Article

data class ArticleDraftState(
    val drafts: List<Article> = emptyList(),
    val loading: Boolean = false,
    val refreshing: Boolean = false,
    val loadingMore: Boolean = false,
    val hasMore: Boolean = false,
    val error: String? = null,
    val loadMoreError: String? = null,
) : UiState
