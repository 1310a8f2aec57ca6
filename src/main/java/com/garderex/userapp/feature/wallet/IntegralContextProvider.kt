/*
 * Adapts integralContext into a no-argument function that builds a fresh context on every call.
 */
package com.garderex.userapp.feature.wallet

import com.garderex.userapp.feature.order.IntegralDeductionContext

private class IntegralContextProvider(
    private val model: PickupCheckoutViewModel,
) : () -> IntegralDeductionContext {
    override fun invoke(): IntegralDeductionContext = model.integralContext()
}
