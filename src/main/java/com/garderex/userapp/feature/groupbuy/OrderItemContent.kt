/*
 * Draws one order row of a lazy list by index and gives its card callbacks that send open-detail
 * or confirm events to the view model.
 */
package com.garderex.userapp.feature.groupbuy

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import com.garderex.userapp.domain.model.GroupBuyOrder

private class OrderItemContent(
    private val items: List<GroupBuyOrder>,
    private val viewModel: GroupBuyOrdersViewModel,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val order = items[index]
        // Keyed on viewModel and order, so the lambdas keep their identity across recompositions
        // until either changes.
        val onOpenDetail = remember(viewModel, order) {
            { viewModel.sendEvent(GroupBuyOrdersEvent.OpenDetail(order.orderId)) }
        }
        // Confirm sends the order's pink id, not its order id.
        val onConfirm = remember(viewModel, order) {
            { viewModel.sendEvent(GroupBuyOrdersEvent.Confirm(order.pink.id)) }
        }
        GroupOrderCard(order, onOpenDetail, onConfirm)
    }
}
