/*
 * Renders the ranking list as a lazy column, plus a small gold diamond ornament drawn on a canvas.
 * With no users, `RankingList` shows one state card; otherwise it shows numbered rows and a footer
 * that reflects the paging state. Paging works through a derived flag: once the user has scrolled
 * and the last visible item is within the final two, an effect keyed on that flag calls
 * `onLoadMore`.
 */
package com.garderex.userapp.feature.ranking

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import com.garderex.userapp.core.ui.theme.AppColors
import com.garderex.userapp.core.ui.theme.AppSpacing

@Composable
private fun RankingList(
    users: List<RankingUser>,
    loading: Boolean,
    loadingMore: Boolean,
    hasMore: Boolean,
    loadMoreError: String,
    errorMessage: String,
    onRetry: () -> Unit,
    onLoadMore: () -> Unit,
    onUserClick: (RankingUser) -> Unit,
    modifier: Modifier = Modifier,
) {
    val listState = rememberLazyListState()
    // Stays false until the first scroll gesture, so a short first page whose end is already
    // visible does not page in at once. It is never reset to false.
    var userHasScrolled by remember { mutableStateOf(false) }
    // Only page in more once the user has scrolled near the end of the list.
    val shouldLoadMore by remember(hasMore, loading, loadingMore, loadMoreError) {
        derivedStateOf {
            val layoutInfo = listState.layoutInfo
            val totalItems = layoutInfo.totalItemsCount
            // With nothing visible this is -1. The footer item counts toward `totalItems`: with 20
            // rows plus the footer, the total is 21, so index 19 or higher is near enough (19 >=
            // 21 - 2).
            val lastVisibleIndex = layoutInfo.visibleItemsInfo.lastOrNull()?.index ?: -1
            hasMore &&
                !loading &&
                !loadingMore &&
                loadMoreError.isBlank() &&
                userHasScrolled &&
                totalItems > 0 &&
                lastVisibleIndex >= totalItems - 2
        }
    }
    // Keyed on the list state, so one collector runs for the life of this composition and only
    // ever sets the flag to true.
    LaunchedEffect(listState) {
        snapshotFlow { listState.isScrollInProgress }.collect { isScrolling ->
            if (isScrolling) {
                userHasScrolled = true
            }
        }
    }
    // Restarts whenever the flag changes and calls `onLoadMore` only when it becomes true. Setting
    // `loadingMore` turns the flag false again, so a later scroll can re-arm it.
    LaunchedEffect(shouldLoadMore) {
        if (shouldLoadMore) {
            onLoadMore()
        }
    }

    LazyColumn(
        modifier = modifier
            .fillMaxWidth()
            .testTag("ranking_list"),
        state = listState,
        contentPadding = PaddingValues(
            start = AppSpacing.large,
            top = AppSpacing.small,
            end = AppSpacing.large,
            bottom = AppSpacing.large,
        ),
    ) {
        // The order of the branches matters: an initial load beats an error, and an error beats
        // the empty message. Once there are rows, problems show only in the footer.
        when {
            loading && users.isEmpty() -> item { RankingStateCard(message = "加载中", canRetry = false, onRetry = {}) }
            errorMessage.isNotBlank() && users.isEmpty() -> item { RankingStateCard(message = "排行榜加载失败", canRetry = true, onRetry = onRetry) }
            users.isEmpty() -> item { RankingStateCard(message = "暂无排行数据", canRetry = false, onRetry = {}) }
            else -> {
                itemsIndexed(
                    items = users,
                    key = { index, _ -> "${index + 1}" },
                ) { index, item ->
                    RankingRowCard(
                        rank = index + 1,
                        user = item,
                        onClick = { onUserClick(item) },
                    )
                }
                // The footer item is always added, even when no branch below matches and it
                // renders nothing.
                item {
                    when {
                        loadingMore -> RankingFooterCard(
                            loadingText = "加载中",
                            errorText = "",
                            showRetry = false,
                            onRetry = {},
                        )
                        // Retrying here calls `onLoadMore` directly rather than `onRetry`.
                        loadMoreError.isNotBlank() -> RankingFooterCard(
                            loadingText = "",
                            errorText = loadMoreError,
                            showRetry = true,
                            onRetry = onLoadMore,
                        )
                        !hasMore && users.isNotEmpty() -> RankingFooterCard(
                            loadingText = "没有更多内容",
                            errorText = "",
                            showRetry = false,
                            onRetry = {},
                        )
                    }
                }
            }
        }
    }
}

/**
 * The colour the diamond is filled with.
 */
private val RankingDeepGold = AppColors.textGold
