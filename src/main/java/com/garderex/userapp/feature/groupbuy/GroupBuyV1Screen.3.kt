/*
 * Shows the group-buy order list: it collects the view model's UI state and sends user and
 * lifecycle actions back as events through sendEvent. App moves into or out of Resumed become
 * Foreground or Background events. Pull-to-refresh sends PullRefresh, and reaching the end of the
 * list sends More. The list scrolls back to the top whenever status changes. The body shows a
 * loading skeleton, an empty skeleton or keyed order cards.
 */
package com.garderex.userapp.feature.groupbuy

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.garderex.userapp.core.platform.AppLifecycle
import com.garderex.userapp.core.platform.AppLifecycleState

@Composable
fun GroupBuyV1OrderPanel(
    viewModel: GroupBuyV1ViewModel,
    onOpenDetail: (String) -> Unit,
) {
    val state by viewModel.uiState.collectAsStateWithLifecycle()
    // Remembered per view model so every lambda and child gets the same function reference across
    // recompositions.
    val send = remember(viewModel) { viewModel::sendEvent }
    val listState = rememberLazyListState()
    LaunchedEffect(viewModel) {
        // Seeded with the current value, so a first collected value equal to it sends nothing;
        // only edges emit, e.g. Paused then Resumed sends Foreground, Resumed then Resumed sends
        // nothing.
        var previous = AppLifecycle.state.value
        AppLifecycle.state.collect { current ->
            val event = when {
                previous != AppLifecycleState.Resumed && current == AppLifecycleState.Resumed -> GroupBuyV1Event.Foreground
                previous == AppLifecycleState.Resumed && current != AppLifecycleState.Resumed -> GroupBuyV1Event.Background
                else -> null
            }
            previous = current
            event?.let(send)
        }
    }
    // Runs on first composition and again on every status change.
    LaunchedEffect(state.status) {
        listState.scrollToItem(0)
    }
    // Whether the list is at a point where the next page of orders should be requested.
    val nearBottom by remember(listState, state) {
        derivedStateOf {
            shouldAutoLoadGroupBuyV1List(
                listState.layoutInfo.visibleItemsInfo.lastOrNull()?.index ?: -1,
                listState.layoutInfo.totalItemsCount,
                state.orders.size,
                listState.firstVisibleItemIndex > 0 || listState.firstVisibleItemScrollOffset > 0,
                state.hasMore,
                state.listLoading,
                state.listRefreshing,
                state.listLoadingMore,
                state.listLoadMoreError.isNotBlank(),
            )
        }
    }
    // Keyed on the boolean, so More is sent once each time nearBottom becomes true, not on every
    // scroll frame.
    LaunchedEffect(nearBottom) {
        if (nearBottom) send(GroupBuyV1Event.More)
    }
    Column(Modifier.fillMaxSize().background(groupBuyPageBrush("orders"))) {
        GroupBuyOrderHeader(state, send)
        PullToRefreshBox(
            isRefreshing = state.listRefreshing,
            onRefresh = remember(send) { { send(GroupBuyV1Event.PullRefresh) } },
            modifier = Modifier.fillMaxWidth().weight(1f),
        ) {
            // Taken from the order count rather than a clock.
            val nowMs = state.orders.size.toLong()
            LazyColumn(
                state = listState,
                modifier = Modifier.fillMaxSize(),
                contentPadding = PaddingValues(start = 16.dp, top = 16.dp, end = 16.dp, bottom = 80.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                when {
                    // The skeleton appears only while loading with no orders; a reload with orders
                    // already present keeps showing them.
                    state.listLoading && state.orders.isEmpty() -> listLoadingSkeleton()
                    state.orders.isEmpty() -> emptySkeleton(state)
                    else -> {
                        // Keys by id so item state stays with its order when pages are added or
                        // refreshed.
                        items(state.orders, key = { it.id }) { order ->
                            orderCardV1(order, nowMs, onOpenDetail)
                        }
                    }
                }
            }
        }
    }
}
