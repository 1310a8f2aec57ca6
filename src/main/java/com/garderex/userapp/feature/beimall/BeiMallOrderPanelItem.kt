/*
 * Draws the order at an index as a BeiMallOrderCard. The card's click passes that order's orderNo
 * to onOpenOrder, so each card opens its own order, and the scope receiver is unused.
 */
package com.garderex.userapp.feature.beimall

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.garderex.userapp.domain.model.Order

private class BeiMallOrderPanelItem(
    private val items: List<Order>,
    private val onOpenOrder: (String) -> Unit,
) : @Composable LazyItemScope.(Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        val it = items[index]
        BeiMallOrderCard(it) { onOpenOrder(it.orderNo) }
    }
}
