/*
 * Shows article search results as a two-column staggered grid inside a pull-to-refresh container,
 * which sends Refresh on pull. A derived near-end flag is computed from the grid's scroll layout
 * plus the state's paging fields. An effect turns that flag into a LoadMore event, but only while
 * the screen is active.
 */
package com.garderex.userapp.feature.article

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.lazy.staggeredgrid.LazyVerticalStaggeredGrid
import androidx.compose.foundation.lazy.staggeredgrid.StaggeredGridCells
import androidx.compose.foundation.lazy.staggeredgrid.StaggeredGridItemSpan
import androidx.compose.foundation.lazy.staggeredgrid.items
import androidx.compose.foundation.lazy.staggeredgrid.rememberLazyStaggeredGridState
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import com.garderex.userapp.core.ui.theme.AppSpacing

// Hot-post results: a pull-to-refresh staggered grid that requests more articles
// when scrolled near its end, with loading, empty and footer states.
@Composable
private fun HotResults(
    state: ArticleSearchState,
    send: (ArticleSearchEvent) -> Unit,
    isActive: Boolean,
) {
    val listState = rememberLazyStaggeredGridState()
    // These keys rebuild the derived state whenever the listed paging fields change, so its lambda
    // reads the current state values. Inside it, only reads of the grid's layout and scroll
    // position are tracked.
    val nearEnd by remember(
        listState,
        state.articles.size,
        state.articleHasMore,
        state.articleLoading,
        state.articleRefreshing,
        state.articleLoadingMore,
        state.articleLoadMoreError,
    ) {
        derivedStateOf {
            val layoutInfo = listState.layoutInfo
            shouldAutoLoadArticleSearch(
                layoutInfo.visibleItemsInfo.lastOrNull()?.index ?: -1,
                layoutInfo.totalItemsCount,
                state.articles.size,
                listState.firstVisibleItemIndex > 0 || listState.firstVisibleItemScrollOffset > 0,
                state.articleHasMore,
                state.articleLoading,
                state.articleRefreshing,
                state.articleLoadingMore,
                state.articleLoadMoreError != null,
            )
        }
    }
    // The effect restarts only when nearEnd or isActive changes. So LoadMore is sent once each
    // time the flag turns true, or when the screen becomes active while already near the end.
    LaunchedEffect(nearEnd, isActive) {
        if (nearEnd && isActive) {
            send(ArticleSearchEvent.LoadMore)
        }
    }
    PullToRefreshBox(
        isRefreshing = state.articleRefreshing,
        onRefresh = { send(ArticleSearchEvent.Refresh) },
        modifier = Modifier.fillMaxSize(),
    ) {
        // The spinner shows only when nothing is loaded, so existing articles stay visible during
        // a reload.
        when {
            state.articleLoading && state.articles.isEmpty() -> SearchLoading()
            // An error message takes priority over the hint text, and a retry action is passed
            // only when an error exists.
            state.articles.isEmpty() -> SearchEmpty(
                state.articleError ?: if (state.articleSearched) "暂无相关热帖" else "输入关键词搜索热帖",
                if (state.articleError == null) null else {{ send(ArticleSearchEvent.Refresh) }},
            )
            else -> LazyVerticalStaggeredGrid(
                columns = StaggeredGridCells.Fixed(2),
                modifier = Modifier.fillMaxSize().testTag("article_search_hot_list"),
                state = listState,
                contentPadding = PaddingValues(AppSpacing.small),
                horizontalArrangement = Arrangement.spacedBy(AppSpacing.small),
                verticalItemSpacing = AppSpacing.small,
            ) {
                val articles = state.articles
                // Article ids serve as lazy keys, so each id must be unique within the list.
                items(articles, key = { it.id }) { article ->
                    HotArticleCard(article = article, send = send)
                }
                // The footer spans both columns and counts as a grid item, so 20 articles give a
                // totalItemsCount of 21.
                item(key = "hot_footer", span = StaggeredGridItemSpan.FullLine) {
                    // The footer's callback sends LoadMore directly, for example as a manual retry
                    // after a load-more error.
                    SearchFooter(state.articleLoadingMore, state.articleHasMore, state.articleLoadMoreError) {
                        send(ArticleSearchEvent.LoadMore)
                    }
                }
            }
        }
    }
}
