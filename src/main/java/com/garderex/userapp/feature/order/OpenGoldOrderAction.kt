/*
 * Wraps a gold bar order as a no-argument callback that passes its order number and status to
 * onOpenGoldOrder.
 */
package com.garderex.userapp.feature.order

import com.garderex.userapp.domain.model.GoldBarOrder

private class OpenGoldOrderAction(
    private val onOpenGoldOrder: (String, Int) -> Unit,
    private val order: GoldBarOrder,
) : () -> Unit {
    override fun invoke() {
        onOpenGoldOrder(order.orderNo, order.status)
    }
}
