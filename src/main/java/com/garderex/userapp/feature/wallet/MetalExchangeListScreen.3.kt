/*
 * Renders the two paged lists of the pickup checkout screen, reservations and pickup orders, from
 * one shared PickupCheckoutState. Each list shows exactly one of four views, in a fixed priority,
 * and passes refresh, load-more and per-row actions to callbacks from the caller. The caller also
 * supplies the LazyListState, so the same scroll state is used by the list and by its empty or
 * error views. Both lists use the same loading flag for the first-page skeleton but keep separate
 * error, loading-more and has-more fields.
 */
package com.garderex.userapp.feature.wallet

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.items
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.garderex.userapp.core.ui.theme.AppSpacing

// Shows a skeleton while the first page loads, a status or empty message when there is no data,
// or a lazy list of reservations followed by a load-more footer.
@Composable
private fun ReservationList(
    state: PickupCheckoutState,
    listState: LazyListState,
    onRefresh: () -> Unit,
    onLoadMore: () -> Unit,
    onCheckout: (Long) -> Unit,
    onCancel: (Long) -> Unit
) {
    // Branches are tried in order: loading, then error, then empty. Each of the first three
    // applies only while the list is empty, so rows already loaded stay visible during a refresh
    // or after a failed reload. For example, loading=true with 5 reservations falls through to the
    // list.
    when {
        state.loading && state.reservations.isEmpty() -> ExchangeListSkeleton()
        state.reservationsError != null && state.reservations.isEmpty() -> ExchangeStatusList(
            listState,
            "预约订单加载失败",
            state.reservationsError,
            onRefresh
        )
        state.reservations.isEmpty() -> ExchangeEmptyList(listState, "暂无预约订单", onRefresh)
        else -> {
            val reservations = state.reservations
            LazyColumn(
                modifier = Modifier
                    .fillMaxSize()
                    .padding(horizontal = AppSpacing.Medium),
                state = listState,
                verticalArrangement = Arrangement.spacedBy(10.dp)
            ) {
                // The top gap is its own item, so the 10dp spacedBy gap also applies after it,
                // giving 18dp above the first row.
                item { Spacer(Modifier.height(8.dp)) }
                // Keying rows by id keeps each row's state tied to its reservation when pages are
                // appended or rows are removed. Compose rejects duplicate keys, so ids must be
                // unique in the list.
                items(
                    items = reservations,
                    key = PickupReservationDto::id
                ) { reservation ->
                    ReservationItem(reservation, state, onCheckout, onCancel)
                }
                // The footer is always the last item, even when hasMore is false. It gets the
                // three paging flags and decides what to show from them.
                item {
                    ExchangeListFooter(
                        state.reservationsLoadingMore,
                        state.reservationsLoadMoreError,
                        state.reservationsHasMore,
                        onLoadMore
                    )
                }
            }
        }
    }
}

// Shows a skeleton while the first page loads, a status or empty message when there is no data,
// or a lazy list of pickup orders followed by a load-more footer.
@Composable
private fun PickupOrderList(
    state: PickupCheckoutState,
    listState: LazyListState,
    onRefresh: () -> Unit,
    onLoadMore: () -> Unit,
    onCheckout: (Long) -> Unit,
    onCopyExpressNo: (String) -> Unit,
    onCancel: (String) -> Unit,
    onOpenPickupInfo: (Long) -> Unit
) {
    when {
        state.loading && state.orders.isEmpty() -> ExchangeListSkeleton()
        state.ordersError != null && state.orders.isEmpty() -> ExchangeStatusList(
            listState,
            "提货订单加载失败",
            state.ordersError,
            onRefresh
        )
        // Unlike reservations, order cancellation is passed a String rather than the Long id.
        state.orders.isEmpty() -> ExchangeEmptyList(listState, "暂无提货兑换订单", onRefresh)
        else -> {
            val orders = state.orders
            LazyColumn(
                modifier = Modifier
                    .fillMaxSize()
                    .padding(horizontal = AppSpacing.Medium),
                state = listState,
                verticalArrangement = Arrangement.spacedBy(10.dp)
            ) {
                item { Spacer(Modifier.height(8.dp)) }
                items(
                    items = orders,
                    key = PickupOrderDto::id
                ) { order ->
                    OrderItem(order, state, onCheckout, onCopyExpressNo, onCancel, onOpenPickupInfo)
                }
                item {
                    ExchangeListFooter(
                        state.ordersLoadingMore,
                        state.ordersLoadMoreError,
                        state.ordersHasMore,
                        onLoadMore
                    )
                }
            }
        }
    }
}
