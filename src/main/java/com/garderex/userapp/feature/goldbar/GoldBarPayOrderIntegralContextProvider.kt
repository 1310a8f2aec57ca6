/*
 * Wraps the view model as a no-argument function that builds a fresh integral deduction context on
 * each call.
 */
package com.garderex.userapp.feature.goldbar

import com.garderex.userapp.feature.order.IntegralDeductionContext

private class GoldBarPayOrderIntegralContextProvider(
    private val viewModel: GoldBarPayOrderViewModel,
) : () -> IntegralDeductionContext? {
    override fun invoke(): IntegralDeductionContext? = viewModel.integralContext()
}
