/*
 * Holds the article screen's state: the selected tab, the discover section and sort, one feed per
 * tab, the current user, and the blocked-user and pending-like id sets. The derived getters read
 * through feed(tab), so the screen always sees the active tab's data. Switching tabs leaves the
 * other tab's feed untouched.
 */
package com.garderex.userapp.feature.article

import com.garderex.userapp.core.mvi.UiState
import com.garderex.userapp.domain.model.Article

data class ArticleFeedState(
    val tab: ArticleTab = ArticleTab.DISCOVER,
    val discoverSection: ArticleDiscoverSection = ArticleDiscoverSection.RECOMMEND,
    val discoverSort: ArticleDiscoverSort = ArticleDiscoverSort.RECOMMEND,
    val followFeed: ArticleTabFeedState = ArticleTabFeedState(),
    val discoverFeed: ArticleTabFeedState = ArticleTabFeedState(),
    val currentUserId: Long = 0L,
    val blockedUserIds: Set<Long> = emptySet(),
    val pendingLikeIds: Set<Long> = emptySet(),
) : UiState {
    /**
     * The when is exhaustive over both tabs, so adding a tab fails to compile here until it gets a
     * feed.
     */
    fun feed(tab: ArticleTab): ArticleTabFeedState = when (tab) {
        ArticleTab.FOLLOW -> followFeed
        ArticleTab.DISCOVER -> discoverFeed
    }

    val articles: List<Article>
        get() = feed(tab).articles
    val loading: Boolean
        get() = feed(tab).loading
    val isRefreshing: Boolean
        get() = feed(tab).isRefreshing
    val isLoadingMore: Boolean
        get() = feed(tab).isLoadingMore
    val page: Int
        get() = feed(tab).page
    val hasMore: Boolean
        get() = feed(tab).hasMore
    val error: String?
        get() = feed(tab).error
    val loadMoreError: String?
        get() = feed(tab).loadMoreError
}
