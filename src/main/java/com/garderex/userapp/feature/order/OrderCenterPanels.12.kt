/*
 * Shows the order center's list with pull-to-refresh and requests the next page on its own as the
 * user scrolls near the end. One lazy list state is created here. It is read to decide when to
 * load more, and it is also passed down to the body overload that draws the rows, so both work
 * from the same scroll position.
 */
package com.garderex.userapp.feature.order

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.garderex.userapp.core.ui.theme.AppSpacing

@Composable
private fun OrderCenterListBody(
    loading: Boolean,
    refreshing: Boolean,
    loadingMore: Boolean,
    isEmpty: Boolean,
    visibleCount: Int,
    hasMore: Boolean,
    error: String?,
    loadMoreError: String?,
    onEmptyAction: () -> Unit,
    onRefresh: () -> Unit,
    onLoadMore: () -> Unit,
    onRetry: () -> Unit,
    itemSpacing: Dp = 10.dp,
    listContentPadding: PaddingValues = PaddingValues(horizontal = AppSpacing.Medium, vertical = AppSpacing.Small),
    footerHeight: Dp? = null,
    items: LazyListScope.() -> Unit
) {
    // Created here rather than inside the body, so the load-more check and the rendered list share
    // one scroll position.
    val listState = rememberLazyListState()
    // Decides from the current scroll position whether the next page should be requested.
    val shouldLoadMore by remember(
        listState,
        visibleCount,
        hasMore,
        loading,
        refreshing,
        loadingMore,
        loadMoreError
    ) {
        // The paging flags come from the remember keys, so a change to any of them builds a new
        // derived state. Scrolling only reruns this block.
        derivedStateOf {
            val layoutInfo = listState.layoutInfo
            // With no rows laid out, -1 stands for the last visible index.
            val lastVisibleIndex = layoutInfo.visibleItemsInfo.lastOrNull()?.index ?: -1
            // The fourth argument is true once the list has moved off the very top, by item or by
            // pixel offset.
            shouldAutoLoadOrderCenterList(
                lastVisibleIndex,
                layoutInfo.totalItemsCount,
                visibleCount,
                listState.firstVisibleItemIndex > 0 || listState.firstVisibleItemScrollOffset > 0,
                hasMore,
                loading,
                refreshing,
                loadingMore,
                loadMoreError != null
            )
        }
    }
    // The effect restarts only when the flag flips, so onLoadMore runs once per false-to-true
    // change and not on every scroll frame while it stays true.
    LaunchedEffect(shouldLoadMore) {
        if (shouldLoadMore) {
            onLoadMore()
        }
    }

    PullToRefreshBox(isRefreshing = refreshing, onRefresh = onRefresh, modifier = Modifier.fillMaxSize()) {
        // Calls the other body overload, which takes the shared list state, the spacing and the
        // optional footer height.
        OrderCenterListBody(
            loading = loading,
            refreshing = refreshing,
            isEmpty = isEmpty,
            error = error,
            onEmptyAction = onEmptyAction,
            itemSpacing = itemSpacing,
            listState = listState,
            listContentPadding = listContentPadding,
            items = items,
            footerHeight = footerHeight,
            onRetry = onRetry,
            onLoadMore = onLoadMore,
            loadingMore = loadingMore,
            loadMoreError = loadMoreError,
            hasMore = hasMore
        )
    }
}
