/*
 * Holds one article tab's paged feed: the items, flags for first load, refresh and paging, a page
 * counter, and separate errors for the initial load and for load-more.
 */
package com.garderex.userapp.feature.article

import com.garderex.userapp.domain.model.Article

data class ArticleTabFeedState(
    val articles: List<Article> = emptyList(),
    val loading: Boolean = false,
    val isRefreshing: Boolean = false,
    val isLoadingMore: Boolean = false,
    val page: Int = 0,
    val hasMore: Boolean = true,
    val error: String? = null,
    val loadMoreError: String? = null,
    val loaded: Boolean = false,
)
