/*
 * Builds one page of a tabbed article feed by taking that tab's slice of the shared feed state and
 * passing it to ArticleFeedPage with callbacks. User actions become ArticleFeedEvent values sent
 * to the view model, and actions that need a login call onLoginRequired instead. The shared
 * selectedArticle holds the article picked for report or block. The private helpers send the
 * matching event and then reset it to null.
 */
package com.garderex.userapp.feature.article

import androidx.compose.foundation.pager.PagerScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.garderex.userapp.core.ui.TabPagerState
import com.garderex.userapp.domain.model.Article
import com.garderex.userapp.domain.model.canReportOrBlockUser
import com.garderex.userapp.feature.live.LiveListViewModel

private fun articleOf(articleState: MutableState<Article?>): Article? {
    return articleState.value
}

// Content of one pager page: the feed of the tab at [page].
@Composable
fun PagerScope.articleTabPage(
    page: Int,
    pagerState: TabPagerState,
    pages: List<ArticleTab>,
    isActive: Boolean,
    feedViewModel: ArticleFeedViewModel,
    isLoggedIn: Boolean,
    feedState: androidx.compose.runtime.State<ArticleFeedState>,
    selectedArticle: MutableState<Article?>,
    liveListViewModel: LiveListViewModel?,
    onCommentRequiringMedia: (Article) -> Unit,
    onGiftRequiringMedia: (Article) -> Unit,
    onLiveGiftRequiringMedia: (Long) -> Unit,
    onLiveGiftFailed: (String) -> Unit,
    onLoginRequired: () -> Unit,
) {
    val tab = pages[page]
    // Each tab has its own feed, so refresh and load-more events carry this same tab back to the
    // view model.
    val state = articleFeedStateOf(feedState).feed(tab)
    val isFollowing = tab == ArticleTab.FOLLOW
    val visualStyle = if (tab == ArticleTab.FOLLOW) {
        ArticleFeedVisualStyle.FOLLOWING
    } else {
        ArticleFeedVisualStyle.DISCOVER
    }
    // Only the DISCOVER tab has a section choice, and every other tab passes null.
    val discoverSection = if (tab == ArticleTab.DISCOVER) {
        articleFeedStateOf(feedState).discoverSection
    } else {
        null
    }
    // Both conditions must hold. With isActive true and settledPage 2, page 2 gets true, while
    // page 3, drawn beside it during a swipe, gets false.
    val isCurrentPage = isActive && pagerState.settledPage == page

    ArticleFeedPage(
        state = state,
        isFollowing = isFollowing,
        visualStyle = visualStyle,
        discoverSection = discoverSection,
        liveListViewModel = liveListViewModel,
        isActive = isCurrentPage,
        onDiscoverSectionSelected = { section ->
            if (section == ArticleDiscoverSection.LIVE && liveListViewModel == null) {
                // The LIVE section cannot be shown without a liveListViewModel, so choosing it
                // while that is null asks for login and the section stays unchanged.
                onLoginRequired()
            } else {
                feedViewModel.sendEvent(ArticleFeedEvent.SelectDiscoverSection(section))
            }
        },
        onRefresh = { feedViewModel.sendEvent(ArticleFeedEvent.Refresh(tab)) },
        onLoadMore = { feedViewModel.sendEvent(ArticleFeedEvent.LoadMore(tab)) },
        onCommentRequiringMedia = onCommentRequiringMedia,
        onGiftRequiringMedia = onGiftRequiringMedia,
        onLiveGiftRequiringMedia = onLiveGiftRequiringMedia,
        onLiveGiftFailed = onLiveGiftFailed,
        // Selects the article for reporting or blocking when its author may be acted on.
        onReportOrBlock = { article ->
            if (!isLoggedIn) {
                onLoginRequired()
            } else if (canReportOrBlockUser(articleFeedStateOf(feedState).currentUserId, article.userId)) {
                // When canReportOrBlockUser returns false, the click does nothing and no prompt
                // appears.
                selectedArticle.value = article
            }
        },
        onToggleLike = { articleId ->
            if (isLoggedIn) {
                feedViewModel.sendEvent(ArticleFeedEvent.ToggleLike(articleId))
            } else {
                onLoginRequired()
            }
        },
    )

}

private fun reportArticle(
    feedViewModel: ArticleFeedViewModel,
    article: Article,
    selectedArticle: MutableState<Article?>,
) {
    feedViewModel.sendEvent(ArticleFeedEvent.ReportArticle(article))
    // The event is sent before the selection is reset, and resetting it ends the pending choice.
    selectedArticle.value = null
}

private fun blockAuthor(
    feedViewModel: ArticleFeedViewModel,
    article: Article,
    selectedArticle: MutableState<Article?>,
) {
    feedViewModel.sendEvent(ArticleFeedEvent.BlockAuthor(article))
    // The same order as reportArticle, with the article sent first and the selection reset
    // afterwards.
    selectedArticle.value = null
}
