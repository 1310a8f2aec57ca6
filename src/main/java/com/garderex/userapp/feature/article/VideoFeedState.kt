/*
 * Holds the immutable UI state of a paged video feed and its comments panel, which keeps its own
 * paging, loading and error fields, plus the viewer's id and the set of blocked user ids.
 */
package com.garderex.userapp.feature.article

import com.garderex.userapp.core.mvi.UiState
import com.garderex.userapp.domain.model.ArticleComment
import com.garderex.userapp.domain.model.VideoArticle

/**
 * Defaults describe a first load in progress: loading is true with no videos, page 0 and hasMore
 * true; comments start hidden with commentsVideoId null.
 */
data class VideoFeedState(
    val videos: List<VideoArticle> = emptyList(),
    val currentIndex: Int = 0,
    val page: Int = 0,
    val hasMore: Boolean = true,
    val loading: Boolean = true,
    val refreshing: Boolean = false,
    val isLoadingMore: Boolean = false,
    val error: String? = null,
    val loadMoreError: String? = null,
    val showComments: Boolean = false,
    val commentsVideoId: Long? = null,
    val comments: List<ArticleComment> = emptyList(),
    val commentsLoading: Boolean = false,
    val commentsRefreshing: Boolean = false,
    val commentsPage: Int = 0,
    val commentsHasMore: Boolean = true,
    val commentsLoadingMore: Boolean = false,
    val commentsError: String? = null,
    val commentsLoadMoreError: String? = null,
    val commentSubmitting: Boolean = false,
    val currentUserId: Long = 0,
    val blockedUserIds: Set<Long> = emptySet(),
) : UiState
