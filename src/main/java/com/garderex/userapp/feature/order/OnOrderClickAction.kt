/*
 * Wraps an order as a no-argument callback that passes its order number to onOrderClick.
 */
package com.garderex.userapp.feature.order

import com.garderex.userapp.domain.model.Order

private class OnOrderClickAction(
    private val onOrderClick: (String) -> Unit,
    private val order: Order,
) : () -> Unit {
    override fun invoke() {
        onOrderClick(order.orderNo)
    }
}
