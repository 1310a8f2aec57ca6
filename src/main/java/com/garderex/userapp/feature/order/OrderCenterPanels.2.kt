/*
 * Shows the lock-price list of the order center: it reads the view model's state and turns each
 * tap into an event sent back to it. Status tabs sit above a shared list body that covers loading,
 * refresh, paging and errors, and each order is drawn as a card.
 */
package com.garderex.userapp.feature.order

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.lazy.items
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.garderex.userapp.core.ui.theme.AppSpacing
import com.garderex.userapp.domain.model.LockPriceCenterOrder

@Composable
fun LockPriceOrderPanel(
    viewModel: LockPriceOrderListViewModel,
    onGoSubmit: (LockPriceCenterOrder) -> Unit = {},
    onEmptyAction: () -> Unit = {},
) {
    // Collection pauses while the lifecycle is below STARTED, and each new state triggers a
    // recomposition.
    val state by viewModel.uiState.collectAsStateWithLifecycle()
    Column(modifier = Modifier.fillMaxSize()) {
        // The selected tab comes from state.statusFilter, so it changes only after the view model
        // emits the new filter.
        OrderCenterNumericStatusTabs(
            OrderCenterType.LOCK_PRICE,
            state.statusFilter,
            { viewModel.sendEvent(LockPriceOrderListEvent.Filter(it)) },
        )
        // Retry sends the same Refresh event as pull-to-refresh.
        OrderCenterListBody(
            loading = state.loading,
            refreshing = state.refreshing,
            loadingMore = state.loadingMore,
            empty = state.orders.isEmpty(),
            size = state.orders.size,
            hasMore = state.hasMore,
            error = state.error,
            loadMoreError = state.loadMoreError,
            onEmptyAction = onEmptyAction,
            onRefresh = { viewModel.sendEvent(LockPriceOrderListEvent.Refresh) },
            onLoadMore = { viewModel.sendEvent(LockPriceOrderListEvent.LoadMore) },
            onRetry = { viewModel.sendEvent(LockPriceOrderListEvent.Refresh) },
            contentPadding = PaddingValues(AppSpacing.medium),
        ) {
            // Keys by order id keep each card's identity when rows shift. Keys must be unique
            // within the list.
            items(
                items = state.orders,
                key = { it.id },
            ) { order ->
                LockPriceOrderCard(order, onGoSubmit)
            }
        }
    }
}
