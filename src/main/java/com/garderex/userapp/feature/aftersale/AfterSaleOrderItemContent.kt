/*
 * Renders one order row of the after-sale list by index, handing its card a remembered click
 * action that opens the refund detail.
 */
package com.garderex.userapp.feature.aftersale

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import com.garderex.userapp.domain.model.Order

private class AfterSaleOrderItemContent(
    private val items: List<Order>,
    private val onOpenRefundDetail: (String) -> Unit,
) : AfterSaleListItemContent {
    @Composable
    override fun LazyItemScope.Item(index: Int) {
        // The index must lie within items, or this lookup throws.
        val order = items[index]
        val openDetail = remember(onOpenRefundDetail, order) {
            OpenRefundDetailAction(onOpenRefundDetail, order)
        }
        AfterSaleOrderCard(order, openDetail)
    }
}
