/*
 * Turns raw factory-order fields into display text and wires the group-buying order list to its
 * view model. The factory helpers are pure functions on strings and status codes. They use "—" as
 * a shared placeholder for a missing value, and the summary builder checks for that exact string.
 * The group-buying panel reads one state object from the view model and sends every user action
 * back to it as an event.
 */
package com.garderex.userapp.feature.order

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.lazy.items
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.garderex.userapp.domain.model.FactoryCenterOrder
import com.garderex.userapp.domain.model.GroupBuyingCenterOrder
import com.garderex.userapp.domain.model.customFactoryProcessSummary

// Routes a factory order card click to confirmation or detail depending on the order status.
private fun factoryCenterCardAction(
    order: FactoryCenterOrder,
    onConfirm: (Long) -> Unit,
    onDetail: (Long) -> Unit,
) {
    when (factoryOrderNavigation(order.status)) {
        FactoryOrderNavigation.CONFIRM -> onConfirm(order.id)
        FactoryOrderNavigation.DETAIL -> onDetail(order.id)
    }
}

/**
 * Only status 1 leads to confirmation. Every other code, including unknown ones, opens the detail
 * screen.
 */
fun factoryOrderNavigation(status: Int): FactoryOrderNavigation =
    if (status == 1) FactoryOrderNavigation.CONFIRM else FactoryOrderNavigation.DETAIL

fun factoryOrderCardSummary(order: FactoryCenterOrder): String {
    // The text is split on both the full-width and the ASCII comma, trimmed, and stripped of empty
    // pieces. For example, "A，B, " becomes [A, B].
    val parts = customFactoryProcessSummary(order.process)
        .split('，', ',')
        .map { it.trim() }
        .filter { it.isNotEmpty() }
        .toMutableList()
    val weight = formatFactoryWeight(order.weightValue)
    // If the weight "12" is present, the result is "A, B, 12g". If there are no parts and no
    // weight, the joined text is blank and the placeholder is returned.
    if (weight != "—") parts.add(weight)
    return parts.joinToString(", ").ifBlank { weight }
}

fun formatFactoryOrderNo(orderNo: String): String {
    // Only the last 10 characters are kept, so a 15-character number loses its first 5. A shorter
    // number is shown whole.
    val tail = orderNo.trim().takeLast(10)
    return tail.ifBlank { "—" }
}

fun formatFactoryOrderTime(createTime: String): String {
    // The ISO "T" separator becomes a space. Cutting to 16 characters then leaves "yyyy-MM-dd
    // HH:mm" and drops the seconds.
    val normalized = createTime.trim().replace('T', ' ')
    if (normalized.isBlank()) return "暂无时间"
    return if (normalized.length >= 16) normalized.take(16) else normalized
}

fun factoryOrderStatusText(status: Int, description: String): String =
    description.ifBlank {
        when (status) {
            0 -> "待生产"
            1 -> "待确认"
            3 -> "待发货"
            5 -> "已完成"
            6 -> "已取消"
            else -> "—"
        }
    }

private fun formatFactoryWeight(value: String): String {
    val text = value.trim()
    if (text.isBlank()) return "—"
    // The suffix check ignores case, so "5G" stays as it is, while "5" becomes "5g".
    return if (text.endsWith("g", ignoreCase = true)) text else "${text}g"
}

@Composable
fun GroupBuyingOrderPanel(
    viewModel: GroupBuyingOrderListViewModel,
    onOpenDetail: (GroupBuyingCenterOrder) -> Unit = {},
    onConfirm: (Long) -> Unit = {},
    onEmptyAction: () -> Unit = {},
) {
    // State collection stops while the lifecycle is below STARTED, so events are not sent from a
    // hidden screen.
    val state by viewModel.uiState.collectAsStateWithLifecycle()
    Column(modifier = Modifier.fillMaxSize()) {
        OrderCenterNumericStatusTabs(
            type = OrderCenterType.GROUP,
            statusFilter = state.statusFilter,
            onChange = { viewModel.sendEvent(GroupBuyingOrderListEvent.Filter(it)) },
        )
        OrderCenterListBody(
            loading = state.loading,
            refreshing = state.refreshing,
            loadingMore = state.loadingMore,
            isEmpty = state.orders.isEmpty(),
            itemCount = state.orders.size,
            hasMore = state.hasMore,
            error = state.error,
            loadMoreError = state.loadMoreError,
            onEmptyAction = onEmptyAction,
            onRefresh = { viewModel.sendEvent(GroupBuyingOrderListEvent.Refresh) },
            onLoadMore = { viewModel.sendEvent(GroupBuyingOrderListEvent.LoadMore) },
            onRetry = { viewModel.sendEvent(GroupBuyingOrderListEvent.Refresh) },
        ) {
            // Keying rows by order id keeps each card's identity across refreshes. Compose
            // requires these ids to be unique within the list.
            items(state.orders, key = { it.id }) { order ->
                GroupBuyingOrderCard(
                    order = order,
                    onConfirm = { onConfirm(order.id) },
                    onOpenDetail = { onOpenDetail(order) },
                )
            }
        }
    }
}
