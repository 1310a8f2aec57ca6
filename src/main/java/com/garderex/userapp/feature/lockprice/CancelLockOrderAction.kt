package com.garderex.userapp.feature.lockprice

import com.garderex.userapp.domain.model.LockPriceOrder

/**
 * Click callback object that LockOrderItemContent remembers per view model and order; it sends
 * CancelOrder with that order's id.
 */
internal class CancelLockOrderAction(
    private val viewModel: LockPriceViewModel,
    private val order: LockPriceOrder,
) : () -> Unit {
    override fun invoke() {
        viewModel.sendEvent(LockPriceEvent.CancelOrder(order.id))
    }
}
