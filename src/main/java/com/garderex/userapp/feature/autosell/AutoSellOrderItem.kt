/*
 * Renders one order row in a lazy list. It looks up the order at the given index and binds the
 * row's cancel action to pass that order's id to onCancelOrder.
 */
package com.garderex.userapp.feature.autosell

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

import com.garderex.userapp.domain.model.AutomatedOrder

internal class AutoSellOrderItem(
    private val items: List<AutomatedOrder>,
    private val onCancelOrder: (Long) -> Unit,
) : @Composable LazyItemScope.(Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        val order = items[index]
        AutoSellOrderRow(order, { onCancelOrder(order.id) })
    }
}
