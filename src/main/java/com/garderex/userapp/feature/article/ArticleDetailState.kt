/*
 * Immutable snapshot of the article detail screen: the article, its comment list with its own
 * paging, loading and error flags, plus the viewer's id and blocked user ids.
 */
package com.garderex.userapp.feature.article

import com.garderex.userapp.core.mvi.UiState
import com.garderex.userapp.domain.model.ArticleComment
import com.garderex.userapp.domain.model.ArticleDetail

/**
 * Defaults describe a screen before any fetch: both loading flags true, page 0 and more comments
 * assumed.
 */
data class ArticleDetailState(
  val detail: ArticleDetail? = null,
  val comments: List<ArticleComment> = emptyList(),
  val isLoading: Boolean = true,
  val isRefreshing: Boolean = false,
  val commentsLoading: Boolean = true,
  val commentsPage: Int = 0,
  val commentsHasMore: Boolean = true,
  val commentsLoadingMore: Boolean = false,
  val commentsError: String? = null,
  val commentsErrorToast: String? = null,
  val detailError: String? = null,
  val currentUserId: Long = 0L,
  val blockedUserIds: Set<Long> = emptySet(),
) : UiState
