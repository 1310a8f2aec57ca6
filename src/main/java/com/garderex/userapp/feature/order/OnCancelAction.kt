/*
 * A no-argument callback that sends both the order's id and its order number to onCancel.
 */
package com.garderex.userapp.feature.order

import com.garderex.userapp.domain.model.Order

private class OnCancelAction(
    private val onCancel: (Long, String) -> Unit,
    private val order: Order,
) : () -> Unit {
    override fun invoke() {
        onCancel(order.id, order.orderNo)
    }
}
