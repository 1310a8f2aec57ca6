/*
 * Adapts the view model's onMailOrders to a no-argument callback.
 */
package com.garderex.userapp.feature.wallet

internal class StoreGoldMailOrdersAction(
    private val viewModel: StoreGoldViewModel,
) : () -> Unit {
    override fun invoke() {
        viewModel.onMailOrders()
    }
}
