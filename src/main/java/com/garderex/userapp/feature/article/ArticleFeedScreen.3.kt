/*
 * Renders one article feed tab as a pull-to-refresh staggered grid of article cards, or, for the
 * live discover section, the live room list in its place. ArticleFeedPage only reads an
 * ArticleTabFeedState and passes every user action out through callbacks, so the caller does all
 * loading, refreshing and paging. A derived flag watches the grid layout and calls onLoadMore when
 * it turns true. A full-width footer after the cards shows paging progress or a retry button that
 * calls the same onLoadMore.
 */
package com.garderex.userapp.feature.article

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.staggeredgrid.LazyVerticalStaggeredGrid
import androidx.compose.foundation.lazy.staggeredgrid.StaggeredGridCells
import androidx.compose.foundation.lazy.staggeredgrid.StaggeredGridItemSpan
import androidx.compose.foundation.lazy.staggeredgrid.items
import androidx.compose.foundation.lazy.staggeredgrid.rememberLazyStaggeredGridState
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
import androidx.compose.runtime.Composable
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.garderex.userapp.core.ui.theme.AppColors
import com.garderex.userapp.core.ui.theme.AppSpacing
import com.garderex.userapp.domain.model.Article
import com.garderex.userapp.feature.live.LiveListScreen
import com.garderex.userapp.feature.live.LiveListViewModel

/**
 * Background for the DISCOVER style only; MY_FEED pages use plain white.
 */
private val PageBg = AppColors.background

/**
 * Any non-null discoverSection adds the section bar on top. The live list replaces the grid only
 * when the section is LIVE and a liveViewModel is given, so LIVE with a null view model still
 * shows the article grid. The opt-in is needed for PullToRefreshBox.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun ArticleFeedPage(
    state: ArticleTabFeedState,
    showFollowedUsers: Boolean,
    visualStyle: ArticleFeedVisualStyle,
    discoverSection: ArticleDiscoverSection?,
    liveViewModel: LiveListViewModel?,
    isVisible: Boolean,
    onDiscoverSectionChange: (ArticleDiscoverSection) -> Unit,
    onRefresh: () -> Unit,
    onLoadMore: () -> Unit,
    onArticleClick: (Long) -> Unit,
    onVideoClick: (Long) -> Unit,
    onUserClick: (Long) -> Unit,
    onRoomClick: (Long) -> Unit,
    onArticleMore: (Article) -> Unit,
    onLikeClick: (Long) -> Unit
) {
    // Holds the scroll position across recompositions and is the layout source the load-more check
    // reads.
    val gridState = rememberLazyStaggeredGridState()
    // True once the footer item is laid out and the last visible item is near the end of the list
    val shouldLoadMore by remember(
        gridState,
        state.articles.size,
        state.loading,
        state.isRefreshing,
        state.isLoadingMore,
        state.hasMore,
        state.loadMoreError
    ) {
        // derivedStateOf tracks only snapshot reads such as gridState.layoutInfo, while the state
        // fields are plain captured values. The remember keys therefore rebuild it whenever one of
        // them changes, or it would keep judging with stale flags.
        derivedStateOf {
            val layoutInfo = gridState.layoutInfo
            // With nothing visible this is -1, so the threshold check below fails.
            val lastVisibleIndex = layoutInfo.visibleItemsInfo.maxOfOrNull { it.index } ?: -1
            // With the footer present, totalItemsCount is articles.size + 1, so 20 articles give
            // 21 items and a footer index of 20. Matching articles.size rejects a layout that
            // still holds the single loading or empty item, or one measured before new articles
            // arrived.
            val footerIndex = layoutInfo.totalItemsCount - 1
            layoutInfo.totalItemsCount > 0 &&
                footerIndex == state.articles.size &&
                lastVisibleIndex >= layoutInfo.totalItemsCount - 4 &&
                state.articles.isNotEmpty() &&
                state.hasMore &&
                state.loadMoreError == null &&
                !state.loading &&
                !state.isRefreshing &&
                !state.isLoadingMore
        }
    }

    // Keyed on the boolean, so the effect calls onLoadMore once per change to true. While
    // isLoadingMore is set the flag drops to false. If the user is still near the end after the
    // page lands, it can rise again and fetch the next page. A non-null loadMoreError keeps it
    // false, so paging stops until the retry button is pressed.
    LaunchedEffect(shouldLoadMore) {
        if (shouldLoadMore) {
            onLoadMore()
        }
    }

    val pageBackground = if (visualStyle == ArticleFeedVisualStyle.DISCOVER) PageBg else Color.White

    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(pageBackground)
    ) {
        if (discoverSection != null) {
            DiscoverSectionBar(
                section = discoverSection,
                onSectionChange = onDiscoverSectionChange
            )
        }

        // Both conditions must hold; otherwise control falls through to the pull-to-refresh grid
        // below.
        if (discoverSection == ArticleDiscoverSection.LIVE && liveViewModel != null) {
            LiveListScreen(
                viewModel = liveViewModel,
                isVisible = isVisible,
                modifier = Modifier.weight(1f),
                onRoomClick = onRoomClick,
                onUserClick = onUserClick
            )
        } else PullToRefreshBox(
            isRefreshing = state.isRefreshing,
            onRefresh = onRefresh,
            modifier = Modifier
                .weight(1f)
                .background(pageBackground)
        ) {
            // Adaptive fits as many columns as the width allows at 148dp minimum each, so the
            // column count changes with screen width.
            LazyVerticalStaggeredGrid(
                modifier = Modifier.fillMaxSize(),
                columns = StaggeredGridCells.Adaptive(148.dp),
                state = gridState,
                contentPadding = PaddingValues(AppSpacing.small),
                horizontalArrangement = Arrangement.spacedBy(AppSpacing.small),
                verticalItemSpacing = AppSpacing.small
            ) {
                // Branch order matters. A first load with no articles shows only the spinner. An
                // empty list after loading shows EmptyState, titled with errorMessage when there
                // is one and otherwise with fixed text. Once articles exist they stay on screen
                // during later loads and refreshes.
                when {
                    state.loading && state.articles.isEmpty() -> {
                        item(span = StaggeredGridItemSpan.FullLine) {
                            FeedLoadingIndicator()
                        }
                    }
                    state.articles.isEmpty() -> {
                        item(span = StaggeredGridItemSpan.FullLine) {
                            EmptyState(
                                title = state.errorMessage ?: "바로 서비스 준비 중",
                                body = "피드 API가 연결되면 최신 아티클과 동영상이 여기에 표시됩니다.",
                                style = visualStyle
                            )
                        }
                    }
                    else -> {
                        // Keying by id keeps each card's item state and the scroll anchor steady
                        // as pages are appended. Compose lazy layouts reject duplicate keys, so
                        // ids must be unique across the list.
                        items(state.articles, key = { it.id }) { article ->
                            when (visualStyle) {
                                // Both styles share the same wiring: a video article opens through
                                // onVideoClick, any other through onArticleClick, and the author
                                // area opens the author by authorId.
                                ArticleFeedVisualStyle.DISCOVER -> DiscoverArticleCard(
                                    article = article,
                                    showFollowedBadge = showFollowedUsers,
                                    onAuthorClick = { onUserClick(article.authorId) },
                                    onClick = {
                                        if (article.isVideo) {
                                            onVideoClick(article.id)
                                        } else {
                                            onArticleClick(article.id)
                                        }
                                    },
                                    onMoreClick = { onArticleMore(article) },
                                    onLikeClick = { onLikeClick(article.id) }
                                )
                                ArticleFeedVisualStyle.MY_FEED -> FeedArticleCard(
                                    article = article,
                                    showFollowedBadge = showFollowedUsers,
                                    onAuthorClick = { onUserClick(article.authorId) },
                                    onClick = {
                                        if (article.isVideo) {
                                            onVideoClick(article.id)
                                        } else {
                                            onArticleClick(article.id)
                                        }
                                    },
                                    onMoreClick = { onArticleMore(article) },
                                    onLikeClick = { onLikeClick(article.id) }
                                )
                            }
                        }
                        // This footer is always the last item in the non-empty branch, which the
                        // footerIndex check in shouldLoadMore relies on.
                        item(span = StaggeredGridItemSpan.FullLine) {
                            RetryOnlyFooter(
                                isLoadingMore = state.isLoadingMore,
                                errorMessage = state.loadMoreError,
                                onRetry = onLoadMore
                            )
                        }
                    }
                }
            }
        }
    }
}

@Composable
private fun EmptyState(
    title: String,
    body: String,
    style: ArticleFeedVisualStyle = ArticleFeedVisualStyle.MY_FEED
) {
    // Color.Unspecified lets the Text take its color from the typography style or the surrounding
    // content color.
    val textColor = if (style == ArticleFeedVisualStyle.DISCOVER) AppColors.onSurface else Color.Unspecified
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = AppSpacing.large, vertical = AppSpacing.xLarge),
        contentAlignment = Alignment.Center
    ) {
        Column(
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.spacedBy(AppSpacing.small)
        ) {
            Text(title, style = MaterialTheme.typography.titleMedium, color = textColor)
            Text(
                body,
                style = MaterialTheme.typography.bodySmall,
                color = if (style == ArticleFeedVisualStyle.DISCOVER) AppColors.onSurfaceVariant else MaterialTheme.colorScheme.onSurfaceVariant
            )
        }
    }
}

@Composable
private fun FeedLoadingIndicator() {
    // Fills the full grid line so the spinner is centred across all columns.
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .padding(AppSpacing.large),
        contentAlignment = Alignment.Center
    ) {
        CircularProgressIndicator(modifier = Modifier.padding(AppSpacing.small))
    }
}

@Composable
private fun RetryOnlyFooter(
    isLoadingMore: Boolean,
    errorMessage: String?,
    onRetry: () -> Unit
) {
    // When neither loading nor failed, the Box stays empty but keeps its vertical padding, so the
    // footer is still laid out and counted by the load-more check.
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .padding(vertical = AppSpacing.small),
        contentAlignment = Alignment.Center
    ) {
        when {
            // Loading wins over an error, so a retry in flight hides the button until it finishes.
            isLoadingMore -> {
                CircularProgressIndicator(modifier = Modifier.padding(AppSpacing.small))
            }
            // A null or blank message shows no button, leaving the footer empty.
            !errorMessage.isNullOrBlank() -> {
                Button(onClick = onRetry) {
                    Text("다시 시도")
                }
            }
        }
    }
}
