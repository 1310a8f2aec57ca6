/*
 * Shows the flash sale orders tab of the order center. It reads FlashSaleOrderViewModel's state
 * and turns every user action into a FlashSaleOrderEvent. Status tabs sit above a shared list body
 * that handles the loading, empty, error and paging states.
 */
package com.garderex.userapp.feature.order

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.lazy.items
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.garderex.userapp.core.ui.theme.AppSpacing
import com.garderex.userapp.domain.model.FlashSaleOrder
import com.garderex.userapp.feature.flashsale.FlashSaleOrderEvent
import com.garderex.userapp.feature.flashsale.FlashSaleOrderViewModel

// Flash sale order panel of the order center. It collects the view model's state and wires the
// status filter, refresh, load-more and order list to the view model.
@Composable
fun FlashSaleOrderPanel(viewModel: FlashSaleOrderViewModel, onPay: (String, String) -> Unit = { _, _ -> }, onOpenDetail: (FlashSaleOrder) -> Unit = {}, onCustomerService: () -> Unit = {}, onEmptyAction: () -> Unit = {}) {
    // Collection pauses while the lifecycle is below STARTED, and each new state recomposes the
    // panel.
    val state by viewModel.uiState.collectAsStateWithLifecycle()
    // A tab reporting a null code sends no event, so the current filter stays.
    Column(modifier = Modifier.fillMaxSize()) {
        // 内置状态切换
        OrderCenterNumericStatusTabs(OrderCenterType.FLASH, state.statusFilter, { code -> if (code != null) viewModel.sendEvent(FlashSaleOrderEvent.Filter(code)) })
        // Two callbacks send Refresh and one sends LoadMore, while the empty-state action goes
        // straight to the caller.
        OrderCenterListBody(
            state.isLoading, state.isRefreshing, state.isLoadingMore,
            state.orders.isEmpty(), state.orders.size, state.hasMore,
            state.error, state.loadMoreError,
            onEmptyAction, { viewModel.sendEvent(FlashSaleOrderEvent.Refresh) }, { viewModel.sendEvent(FlashSaleOrderEvent.LoadMore) },
            { viewModel.sendEvent(FlashSaleOrderEvent.Refresh) },
            10.dp, PaddingValues(AppSpacing.medium), 48.dp,
        ) {
            // Keying by orderId keeps rows stable across refresh and paging, so orderIds must be
            // unique in the list.
            items(state.orders, key = { it.orderId }) { order ->
                FlashSaleOrderItem(order, onPay = onPay, onOpenDetail = { onOpenDetail(order) }, onCustomerService = onCustomerService)
            }
        }
    }
}
