/*
 * Wraps an order as a no-argument click action that hands its order number to the callback.
 */
package com.garderex.userapp.feature.aftersale

import com.garderex.userapp.domain.model.Order

internal class OpenRefundDetailAction(
    private val onOpenRefundDetail: (String) -> Unit,
    private val order: Order,
) : () -> Unit {
    override fun invoke() = onOpenRefundDetail(order.orderNo)
}
