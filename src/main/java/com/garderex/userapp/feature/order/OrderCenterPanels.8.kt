/*
 * Renders the factory order screen as status tabs above a paged list, both driven by one view
 * model. State is collected with lifecycle awareness, so updates arrive only while the screen is
 * at least started. Each user action becomes an event sent back to the view model, and its new
 * state flows back here to recompose.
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

// Factory order panel: wires the view model's state and events into the
// status tabs and the order list.
@Composable
fun FactoryOrderPanel(
    viewModel: FactoryOrderListViewModel,
    onOpenDetail: (Long) -> Unit = {},
    onConfirm: (Long) -> Unit = {},
    onEmptyAction: () -> Unit = {}
) {
    val state by viewModel.uiState.collectAsStateWithLifecycle()
    Column(modifier = Modifier.fillMaxSize()) {
        // A null status from the tabs sends no event, so the current filter stays as it is.
        OrderCenterNumericStatusTabs(
            OrderCenterType.FACTORY,
            state.statusFilter,
            { status -> status?.let { viewModel.sendEvent(FactoryOrderListEvent.Filter(it)) } }
        )
        // Each list callback only sends an event, and the body recomposes from the resulting
        // loading, error and paging flags.
        OrderCenterListBody(
            state.loading,
            state.refreshing,
            state.loadingMore,
            state.orders.isEmpty(),
            state.orders.size,
            state.hasMore,
            state.error,
            state.loadMoreError,
            onEmptyAction,
            { viewModel.sendEvent(FactoryOrderListEvent.Refresh) },
            { viewModel.sendEvent(FactoryOrderListEvent.LoadMore) },
            // Retrying after an error reloads the list from the start
            { viewModel.sendEvent(FactoryOrderListEvent.Refresh) },
            10.dp,
            PaddingValues(AppSpacing.medium)
        ) {
            // Keying rows by order id keeps each row's state with its order across refreshes and
            // appends, and duplicate ids make the lazy list throw.
            items(state.orders, key = { it.id }) { order ->
                FactoryOrderItem(order = order, onOpen = onOpenDetail, onConfirm = onConfirm)
            }
        }
    }
}
