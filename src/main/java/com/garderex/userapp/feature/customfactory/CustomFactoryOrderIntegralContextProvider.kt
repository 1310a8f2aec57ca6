/*
 * Exposes the view model's integral deduction context as a function value, read fresh on every
 * invoke.
 */
package com.garderex.userapp.feature.customfactory

import com.garderex.userapp.feature.order.IntegralDeductionContext

private class CustomFactoryOrderIntegralContextProvider(
    private val viewModel: CustomFactoryOrderViewModel,
) : () -> IntegralDeductionContext? {
    override fun invoke(): IntegralDeductionContext? = viewModel.integralContext()
}
