/*
 * Renders the article feed page body and the discover section tabs. ArticleFeedPageContent picks
 * one view from an ArticleTabFeedState: a loading indicator, a failure panel with retry, an empty
 * notice, or the optional followed-authors row above a two-column staggered grid of article cards
 * that ends in a load-more footer. Every tap is forwarded to a caller lambda and not handled here.
 * DiscoverSectionBar shows three tappable labels and reports the chosen ArticleDiscoverSection,
 * while the caller keeps the selection state.
 */
package com.garderex.userapp.feature.article

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.staggeredgrid.LazyVerticalStaggeredGrid
import androidx.compose.foundation.lazy.staggeredgrid.StaggeredGridCells
import androidx.compose.foundation.lazy.staggeredgrid.StaggeredGridItemSpan
import androidx.compose.foundation.lazy.staggeredgrid.LazyStaggeredGridState
import androidx.compose.foundation.lazy.staggeredgrid.items
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.garderex.userapp.core.ui.CommonEmptyState
import com.garderex.userapp.core.ui.CommonStatusContent
import com.garderex.userapp.core.ui.CommonStatusType
import com.garderex.userapp.core.ui.theme.AppSpacing
import com.garderex.userapp.domain.model.Article

// Body of the feed page shown inside its pull-to-refresh box: loading, error and empty
// states, or the followed-authors row above the staggered article grid.
@Composable private fun BoxScope.ArticleFeedPageContent(
    state: ArticleTabFeedState,
    onRetry: () -> Unit,
    showFollowed: Boolean,
    onFollowedAuthorClick: (Long) -> Unit,
    itemSpacing: Dp,
    gridState: LazyStaggeredGridState,
    style: ArticleFeedVisualStyle,
    onArticleClick: (Article) -> Unit,
    onAuthorClick: (Article) -> Unit,
    onCommentClick: (Article) -> Unit,
    onLikeClick: (Article) -> Unit,
    onLoadMoreRetry: () -> Unit,
) {
    // The first matching branch wins. Loading, or a refresh while no articles are shown, displays
    // the spinner even if an error is set.
    when {
        state.loading || (state.articles.isEmpty() && state.isRefreshing) -> {
            FeedStatus(isLoading = true, minHeight = 180)
        }
        // An error replaces the page only when there are no articles, so a failed refresh leaves
        // the existing list on screen.
        state.error != null && state.articles.isEmpty() -> {
            CommonStatusContent(
                status = CommonStatusType.LOAD_FAILED,
                onRetry = onRetry,
                message = state.error,
                retryText = "重新加载",
            )
        }
        // Before the first load has completed, an empty list still shows the spinner. The empty
        // notice appears only after a load finishes with nothing.
        !state.loaded && state.articles.isEmpty() -> {
            FeedStatus(isLoading = true, minHeight = 180)
        }
        // This branch runs only when nothing is loading, no error is set, loaded is true and the
        // list is empty.
        state.articles.isEmpty() -> {
            CommonEmptyState(
                title = "暂无内容",
                message = "这里暂时没有可展示的笔记",
            )
        }
        else -> {
            // The grid's weight(1f) takes the height left over after the optional followed-authors
            // row.
            Column(modifier = Modifier.fillMaxSize()) {
                if (showFollowed) {
                    // This row gets the same article list as the grid. Tapping an author reports
                    // that author's id.
                    FollowedAuthorsRow(
                        articles = state.articles,
                        onAuthorClick = onFollowedAuthorClick,
                    )
                }
                LazyVerticalStaggeredGrid(
                    columns = StaggeredGridCells.Fixed(2),
                    modifier = Modifier.weight(1f).fillMaxWidth(),
                    state = gridState,
                    contentPadding = PaddingValues(
                        start = AppSpacing.small,
                        end = AppSpacing.small,
                        top = AppSpacing.small,
                        bottom = AppSpacing.large,
                    ),
                    verticalItemSpacing = itemSpacing,
                    horizontalArrangement = Arrangement.spacedBy(itemSpacing),
                ) {
                    // Keying by article id keeps item state and scroll position across updates.
                    // Compose lazy keys must be unique, so the list must not hold two articles
                    // with the same id.
                    items(
                        items = state.articles,
                        key = { it.id },
                    ) { article ->
                        ArticleCard(
                            article = article,
                            style = style,
                            onAuthorClick = { onFollowedAuthorClick(article.authorId) },
                            onClick = { onArticleClick(article) },
                            onAuthorInfoClick = { onAuthorClick(article) },
                            onCommentClick = { onCommentClick(article) },
                            onLikeClick = { onLikeClick(article) },
                        )
                    }
                    // This footer spans both columns and always comes after the last card.
                    item(key = "load_more", span = StaggeredGridItemSpan.FullLine) {
                        FeedStatus(
                            text = when {
                                state.loadMoreError != null -> "加载失败，点击重试"
                                !state.hasMore -> "没有更多了"
                                else -> null
                            },
                            isLoading = state.isLoadingMore,
                            minHeight = 44,
                            onClick = if (state.loadMoreError != null) onLoadMoreRetry else null,
                        )
                    }
                }
            }
        }
    }
}

/**
 * The bar is a fixed 31dp-high row, with section spacing between labels and at both ends.
 */
@Composable private fun DiscoverSectionBar(
    selectedSection: ArticleDiscoverSection,
    onSelect: (ArticleDiscoverSection) -> Unit,
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .height(31.dp)
            .padding(start = AppSpacing.section, top = AppSpacing.small, end = AppSpacing.section, bottom = AppSpacing.tiny),
        horizontalArrangement = Arrangement.spacedBy(AppSpacing.section),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // A label is marked selected only when selectedSection equals its value. Tapping a label
        // always calls onSelect, even if it is already selected.
        DiscoverSectionText(
            text = "推荐",
            selected = selectedSection == ArticleDiscoverSection.RECOMMEND,
            onClick = { onSelect(ArticleDiscoverSection.RECOMMEND) },
        )
        DiscoverSectionText(
            text = "直播",
            selected = selectedSection == ArticleDiscoverSection.LIVE,
            onClick = { onSelect(ArticleDiscoverSection.LIVE) },
        )
        DiscoverSectionText(
            text = "热帖",
            selected = selectedSection == ArticleDiscoverSection.HOT,
            onClick = { onSelect(ArticleDiscoverSection.HOT) },
        )
    }
}
