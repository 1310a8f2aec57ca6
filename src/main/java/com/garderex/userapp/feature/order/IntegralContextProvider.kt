/*
 * Supplies the view model's current integral deduction context each time it is invoked.
 */
package com.garderex.userapp.feature.order

private class IntegralContextProvider(private val viewModel: OrderConfirmViewModel) : Function0<IntegralDeductionContext> {
    override fun invoke(): IntegralDeductionContext = viewModel.integralContext()
}
