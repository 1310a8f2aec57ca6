/*
 * Renders the group-buy order list and decides when it should fetch more. orderListContent fills
 * its box with a LazyColumn whose scroll state the caller owns, and orderListItems reads the
 * orderState lambda for each check to pick which rows to emit. GroupBuyRefreshContainer wraps that
 * content in pull-to-refresh only when enabled. shouldAutoLoadGroupBuyV1List is a pure predicate
 * over scroll position and loading flags.
 */
package com.garderex.userapp.feature.groupbuy

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier

@Composable
private fun BoxScope.orderListContent(
    listState: LazyListState,
    orderState: () -> GroupBuyV1State,
    onEvent: (GroupBuyV1Event) -> Unit,
    onAction: (String) -> Unit
) {
    LazyColumn(
        modifier = Modifier.fillMaxSize(),
        state = listState
    ) {
        orderListItems(
            onAction = onAction,
            orderState = orderState,
            onEvent = onEvent
        )
    }
}

/**
 * Rows are emitted in a fixed order: empty placeholder, progress bar, error, orders, then a footer
 * that is always added last.
 */
private fun LazyListScope.orderListItems(
    onAction: (String) -> Unit,
    orderState: () -> GroupBuyV1State,
    onEvent: (GroupBuyV1Event) -> Unit
) {
    if (isGroupBuyListEmpty(orderState(), orderState().orders.size)) {
        item {
            // fillParentMaxSize lets the placeholder take the full viewport height instead of
            // collapsing to its content.
            GroupBuyListEmpty(orderState(), Modifier.fillParentMaxSize())
        }
    }
    if (orderState().listLoading) {
        item { LinearProgressIndicator(Modifier.fillMaxWidth()) }
    }
    if (orderState().error.isNotBlank()) {
        // Retrying from the error row sends the same Refresh event a full reload would.
        item { GroupBuyError(orderState().error) { onEvent(GroupBuyV1Event.Refresh) } }
    }
    groupBuyOrders(orderState(), onAction)
    item {
        GroupBuyListFooter(
            state = orderState(),
            onEvent = onEvent,
            visibleOrderCount = orderState().orders.size
        )
    }
}

@Composable
private fun GroupBuyRefreshContainer(
    enabled: Boolean,
    refreshing: Boolean,
    onRefresh: () -> Unit,
    modifier: Modifier,
    content: @Composable () -> Unit
) {
    // When disabled, a plain top-aligned Box hosts the same content, so layout stays alike without
    // the pull gesture.
    if (enabled) {
        PullToRefreshBox(
            isRefreshing = refreshing,
            onRefresh = onRefresh,
            modifier = modifier
        ) {
            content()
        }
    } else {
        Box(modifier = modifier, contentAlignment = Alignment.TopStart) {
            content()
        }
    }
}

// Loads the next page once the user has scrolled to within three items of the end.
fun shouldAutoLoadGroupBuyV1List(
    lastVisibleItemIndex: Int,
    totalItemsCount: Int,
    itemCount: Int,
    userHasScrolled: Boolean,
    hasMore: Boolean,
    loading: Boolean,
    refreshing: Boolean,
    loadingMore: Boolean,
    hasLoadMoreError: Boolean
): Boolean {
    // With 20 total items the threshold is 17: index 17 passes, 16 does not. Any load in flight, a
    // prior load-more error or zero items blocks it.
    return itemCount > 0 && userHasScrolled && hasMore && !loading && !refreshing && !loadingMore &&
        !hasLoadMoreError && lastVisibleItemIndex >= totalItemsCount - 3
}
