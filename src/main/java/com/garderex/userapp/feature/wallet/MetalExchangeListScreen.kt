/*
 * Renders the pickup exchange list screen: a top bar, tabs that switch between reservations and
 * orders, and a pull-to-refresh list, all driven by a PickupCheckoutState and caller-supplied
 * callbacks. The screen keeps only two pieces of its own state, the lazy list scroll position and
 * a pending cancellation. Scrolling near the end of the active tab calls that tab's load-more
 * callback, and switching tabs returns to the top. Two dialogs can sit over the content: pickup
 * information for the order matching state.pickupInfoOrderId, and a confirmation that must be
 * accepted before a cancel callback runs.
 */
package com.garderex.userapp.feature.wallet

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.garderex.userapp.core.ui.AppConfirmDialog

/**
 * File-private palette and card shape shared by this screen's composables.
 */
private val ExchangeListBackground = Color(0xFFF7F7F7)

private val ExchangePrimaryText = Color(0xFF222222)

private val ExchangeSecondaryText = Color(0xFF888888)

private val ExchangeTabText = Color(0xFF666666)

private val ExchangeAccent = Color(0xFFF8D459)

private val ExchangePrice = Color(0xFFE84C3D)

private val ExchangeSuccess = Color(0xFF35A853)

private val ExchangeSuccessBackground = Color(0xFFF0F9F1)

private val ExchangeCancelledBackground = Color(0xFFFFE8E8)

private val ExchangeWeightText = Color(0xFFC89B00)

private val ExchangeWeightBackground = Color(0xFFFFF8E5)

private val ExchangeDisabledBackground = Color(0xFFE0E0E0)

private val ExchangeDisabledText = Color(0xFFAAAAAA)

private val ExchangeSkeleton = Color(0xFFECECEC)

private val ExchangeCardShape = RoundedCornerShape(10.dp)

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun MetalExchangeListScreen(
    state: PickupCheckoutState,
    onBack: () -> Unit,
    onSelectTab: (PickupListTab) -> Unit,
    onRefresh: () -> Unit,
    onLoadMoreReservations: () -> Unit,
    onLoadMoreOrders: () -> Unit,
    onCheckoutReservation: (Long) -> Unit,
    onCheckoutOrder: (Long) -> Unit,
    onCopyExpressNo: (String) -> Unit,
    onCancelReservation: (Long) -> Unit,
    onCancelOrder: (String) -> Unit,
    onOpenPickupInfo: (Long) -> Unit = {},
    onClosePickupInfo: () -> Unit = {},
) {
    // Holds the item the user asked to cancel; the list content receives this holder, and a
    // non-null value shows the confirm dialog below.
    val cancellationState = remember { mutableStateOf<PendingExchangeCancellation?>(null) }
    val listState = rememberLazyListState()
    // Item count, more-pages flag and loading-more flag are all read from whichever tab is
    // selected, so the load-more check only sees the active list.
    val itemCount = when (state.selectedListTab) {
        PickupListTab.RESERVATIONS -> state.reservations.size
        PickupListTab.ORDERS -> state.orders.size
    }
    val hasMore = when (state.selectedListTab) {
        PickupListTab.RESERVATIONS -> state.reservationsHasMore
        PickupListTab.ORDERS -> state.ordersHasMore
    }
    val loadingMore = when (state.selectedListTab) {
        PickupListTab.RESERVATIONS -> state.reservationsLoadingMore
        PickupListTab.ORDERS -> state.ordersLoadingMore
    }
    // Asks for the next page once the list has been scrolled and the last visible item is within three of the end.
    val shouldLoadMoreState = remember(
        listState,
        state.selectedListTab,
        itemCount,
        hasMore,
        state.loading,
        state.refreshing,
        loadingMore,
    ) {
        // The remember keys rebuild this derived state whenever the plain values it captures
        // change; otherwise it would keep testing stale flags and counts.
        derivedStateOf {
            val layoutInfo = listState.layoutInfo
            // -1 when nothing is laid out. With zero items the index test would still pass (-1 >=
            // -3), so the itemCount > 0 check is what blocks it. With 20 items it becomes true
            // once index 17 is visible.
            val lastVisibleIndex = layoutInfo.visibleItemsInfo.lastOrNull()?.index ?: -1
            (listState.firstVisibleItemIndex > 0 || listState.firstVisibleItemScrollOffset > 0) &&
                itemCount > 0 &&
                hasMore &&
                !state.loading &&
                !state.refreshing &&
                !loadingMore &&
                lastVisibleIndex >= layoutInfo.totalItemsCount - 3
        }
    }

    // Keyed on the tab, so a tab switch does not carry over the previous tab's scroll offset,
    // which could otherwise meet the load-more condition at once.
    LaunchedEffect(state.selectedListTab) {
        listState.scrollToItem(0)
    }

    // Reruns only when the derived value or the tab changes, so one transition to true makes one
    // load-more call. A new call needs the value to drop to false, for example while loadingMore
    // is set, and then become true again.
    LaunchedEffect(shouldLoadMoreState.value, state.selectedListTab) {
        if (shouldLoadMoreState.value) {
            when (state.selectedListTab) {
                PickupListTab.RESERVATIONS -> onLoadMoreReservations()
                PickupListTab.ORDERS -> onLoadMoreOrders()
            }
        }
    }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(ExchangeListBackground),
    ) {
        WalletPageTopBar(
            title = "提货兑换列表",
            tag = "metal_exchange_list",
            onBack = onBack,
        )
        ExchangeListTabs(
            tab = state.selectedListTab,
            onSelectTab = onSelectTab,
        )
        // The refresh indicator follows state.refreshing, so the caller must set and clear that
        // flag around onRefresh.
        PullToRefreshBox(
            isRefreshing = state.refreshing,
            onRefresh = onRefresh,
            modifier = Modifier
                .fillMaxWidth()
                .weight(1f),
        ) {
            MetalExchangeListContent(
                state = state,
                listState = listState,
                onRefresh = onRefresh,
                onLoadMoreReservations = onLoadMoreReservations,
                onCheckoutReservation = onCheckoutReservation,
                onLoadMoreOrders = onLoadMoreOrders,
                onCheckoutOrder = onCheckoutOrder,
                onCopyExpressNo = onCopyExpressNo,
                onOpenPickupInfo = onOpenPickupInfo,
                cancellationState = cancellationState,
            )
        }
    }
    // The pickup dialog shows only if the id matches a loaded order that canShowPickupInformation
    // accepts. If that order is not in the list, no dialog appears even when the id is set.
    state.orders
        .firstOrNull { order ->
            val pickupInfoOrderId = state.pickupInfoOrderId
            pickupInfoOrderId != null && order.id == pickupInfoOrderId && canShowPickupInformation(order)
        }
        ?.let { order ->
            PickupInformationDialog(
                order = order,
                state = state,
                onDismiss = onClosePickupInfo,
                onPickupLocationClick = { onOpenPickupInfo(order.id) },
                onCopyExpressNo = onCopyExpressNo,
            )
        }
    // The message text depends on whether a reservation or an order is being cancelled.
    cancellationState.value?.let { cancellation ->
        val title = if (cancellation is PendingExchangeCancellation.Reservation) "确定要取消该预约吗？取消后将无法恢复" else "确定要取消该提货吗？取消后将无法恢复"
        // Confirm sends the reservation's numeric id or the order's orderNo to the matching
        // callback, then clears the pending value. Both dismiss paths only clear it.
        AppConfirmDialog(
            title = "提示",
            message = title,
            confirmText = "确认取消",
            onConfirm = {
                when (cancellation) {
                    is PendingExchangeCancellation.Reservation -> onCancelReservation(cancellation.id)
                    is PendingExchangeCancellation.Order -> onCancelOrder(cancellation.orderNo)
                }
                cancellationState.value = null
            },
            onDismissRequest = { cancellationState.value = null },
            dismissText = "取消",
            onDismiss = { cancellationState.value = null },
        )
    }
}
