/*
 * A no-argument callback that sends the order's order number to onPay.
 */
package com.garderex.userapp.feature.order

import com.garderex.userapp.domain.model.Order

private class OnPayAction(
    private val onPay: (String) -> Unit,
    private val order: Order,
) : () -> Unit {
    override fun invoke() {
        onPay(order.orderNo)
    }
}
