/*
 * Draws the group-buy list's footer and its empty-state placeholder from GroupBuyV1State, and
 * sends GroupBuyV1Event.More back through the send callback. The footer first calls
 * isGroupBuyListEmpty with the item count and draws nothing when that is true. Otherwise it picks
 * a single footer item from the loading, error and paging fields.
 */
package com.garderex.userapp.feature.groupbuy

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Inventory2
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import com.garderex.userapp.core.ui.theme.AppColors
import com.garderex.userapp.core.ui.theme.AppSizes
import com.garderex.userapp.core.ui.theme.AppSpacing
import com.garderex.userapp.core.ui.theme.AppTypography

/**
 * Footer shown under the group-buy list: a spinner while loading more, an error
 * with a retry button, a "more" button, or an end-of-list notice for orders.
 */
@Composable
fun GroupBuyListFooter(state: GroupBuyV1State, send: (GroupBuyV1Event) -> Unit, count: Int) {
    // Returns early only when the count is zero and no load, refresh, load-more or error is
    // pending, so a failing empty list still gets a footer.
    if (state.isGroupBuyListEmpty(count)) return
    Column(
        Modifier
            .fillMaxWidth()
            .padding(AppSpacing.large),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // The branch order sets priority: loading beats error, and error beats "more". For
        // example, listLoadingMore true with a stale listLoadMoreError still shows only the
        // spinner.
        if (state.listLoadingMore) {
            CircularProgressIndicator(Modifier.size(AppSizes.progress), color = AppColors.themePrimary)
        } else if (state.listLoadMoreError.isNotBlank()) {
            Text(state.listLoadMoreError, color = AppColors.error, style = AppTypography.hint)
            // Retry sends the same More event as the "more" button, so a retry simply repeats the
            // load-more request.
            TextButton(onClick = { send(GroupBuyV1Event.More) }) { Text("重试") }
        } else if (state.hasMore) {
            TextButton(onClick = { send(GroupBuyV1Event.More) }) { Text("更多") }
        } else if (state.page == "orders" && count > 0) {
            Text("没有更多了", color = AppColors.textHint, style = AppTypography.hint)
        }
    }
}

/**
 * True when there are no items and nothing is loading, refreshing or failing.
 */
fun GroupBuyV1State.isGroupBuyListEmpty(count: Int): Boolean =
    count == 0 && !busy && !listLoading && !listRefreshing && !listLoadingMore && error.isBlank() && listLoadMoreError.isBlank()

/**
 * Placeholder shown when the group-buy list is empty.
 */
@Composable
fun GroupBuyListEmpty(state: GroupBuyV1State, modifier: Modifier = Modifier) {
    // The column is centred inside whatever bounds the caller's modifier gives the box.
    BoxWithConstraints(modifier, contentAlignment = Alignment.Center) {
        Column(
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.spacedBy(AppSpacing.medium),
        ) {
            Icon(Icons.Default.Inventory2, null, Modifier.size(AppSizes.emptyIcon), tint = AppColors.textHint)
            Text(state.emptyTitle, style = AppTypography.item)
            Text(state.emptyHint, color = AppColors.textSecondary, style = AppTypography.hint)
        }
    }
}
