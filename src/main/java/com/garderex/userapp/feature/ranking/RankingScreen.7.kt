/*
 * Builds the body of the ranking list and decides when to ask for the next page.
 * rankingListContent adds either one card holding the table plus a paging footer, or a single
 * placeholder item for first load, error or empty. shouldLoadMoreRankings reads the list's scroll
 * and layout state and passes it, with the caller's loading flags, to shouldAutoLoadRankingList.
 * The footer's three states come from the same isLoadingMore, loadMoreError and hasMore flags that
 * feed that check.
 */
package com.garderex.userapp.feature.ranking

import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.garderex.userapp.core.ui.theme.AppBorders
import com.garderex.userapp.core.ui.theme.AppColors
import com.garderex.userapp.core.ui.theme.AppElevation
import com.garderex.userapp.core.ui.theme.AppShapes
import com.garderex.userapp.core.ui.theme.AppTypography

/**
 * Shared accent for the paging spinner.
 */
private val RankingGold = AppColors.actionGold

// Decides whether the next page should be loaded once the list nears its end.
private fun shouldLoadMoreRankings(
    listState: LazyListState,
    isLoading: Boolean,
    isLoadingMore: Boolean,
    hasMore: Boolean,
    loadMoreError: String?,
    autoLoadArmed: MutableState<Boolean>
): Boolean {
    // The armed flag is only read here. Whoever owns this state is the one who sets or resets it.
    val armed = autoLoadArmed.value
    val canScrollBackward = listState.canScrollBackward
    val hasLoadMoreError = loadMoreError != null
    // With no visible items, lastOrNull gives null and the index falls back to -1. An empty layout
    // therefore reports index -1 against totalItemsCount 0.
    val lastVisible = listState.layoutInfo.visibleItemsInfo.lastOrNull()
    return shouldAutoLoadRankingList(
        armed,
        canScrollBackward,
        isLoading,
        isLoadingMore,
        hasMore,
        hasLoadMoreError,
        lastVisible?.index ?: -1,
        listState.layoutInfo.totalItemsCount
    )
}

// Lays out the ranking table with its footer, or the loading, error or empty item.
private fun LazyListScope.rankingListContent(
    users: List<RankingUser>,
    isLoading: Boolean,
    errorMessage: String?,
    onRankingUserClick: (RankingUser) -> Unit,
    isLoadingMore: Boolean,
    loadMoreError: String?,
    onLoadMoreRetry: () -> Unit,
    hasMore: Boolean,
    onRetry: () -> Unit
) {
    // Loaded rows take priority over everything else. While users is non-empty, isLoading and
    // errorMessage are ignored, so a refresh or a failure does not hide the table already shown.
    if (users.isNotEmpty()) {
        item {
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .shadow(
                        elevation = AppElevation.medium,
                        shape = AppShapes.largeCard,
                        ambientColor = Color.Black.copy(alpha = 0.02f),
                        spotColor = Color.Black.copy(alpha = 0.02f)
                    )
                    .clip(AppShapes.largeCard)
                    .border(AppBorders.standard, Color.Black.copy(alpha = 0.02f), AppShapes.largeCard)
            ) {
                // The header sits above the rows. Index 0 becomes rank 4 and index 2 becomes rank
                // 6. The third argument is true for odd indices, so ranks 5, 7 and so on get the
                // alternate flag.
                RankingTableHeader()
                // Rows in this table start at rank 4.
                users.forEachIndexed { index, user ->
                    RankingRow(index + 4, user, index % 2 == 1, onRankingUserClick)
                }
            }
        }
        // The footer item is always added, with a minimum height of 46dp. It is added even when it
        // shows nothing, which happens when more pages remain and nothing is loading or failed.
        item {
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .heightIn(min = 46.dp),
                contentAlignment = Alignment.Center
            ) {
                // Checked in a fixed order: the progress spinner wins over the error line, and the
                // error line wins over the end marker.
                if (isLoadingMore) {
                    CircularProgressIndicator(
                        modifier = Modifier.size(18.dp),
                        color = RankingGold,
                        strokeWidth = AppBorders.progress
                    )
                } else if (loadMoreError != null) {
                    // Shows the error text with a fixed suffix appended. The whole full-width line
                    // is tappable and calls onLoadMoreRetry without a ripple.
                    Text(
                        text = loadMoreError + "\uff0c\u70b9\u51fb\u91cd\u8bd5",
                        modifier = Modifier
                            .fillMaxWidth()
                            .noRippleClickable(onLoadMoreRetry),
                        color = AppColors.textHint,
                        style = AppTypography.hint,
                        textAlign = TextAlign.Center
                    )
                } else if (!hasMore) {
                    // Reached only when no page is loading and none has failed.
                    Text(
                        text = "\u6ca1\u6709\u66f4\u591a\u4e86",
                        color = AppColors.textHint,
                        style = AppTypography.hint,
                        textAlign = TextAlign.Center
                    )
                }
            }
        }
    } else if (isLoading) {
        // With no rows, the first-load spinner takes precedence over the error message, and the
        // error message over the empty state.
        item { RankingLoadingState() }
    } else if (errorMessage != null) {
        // Uses onRetry for the whole list, kept apart from the footer's onLoadMoreRetry.
        item { rankingListError(errorMessage, onRetry) }
    } else {
        // Reached when there are no users, nothing is loading and there is no error.
        item { RankingEmptyState() }
    }
}
