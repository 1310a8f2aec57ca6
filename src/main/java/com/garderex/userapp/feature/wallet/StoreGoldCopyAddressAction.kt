/*
 * Adapts the view model's onCopyAddress to a no-argument callback.
 */
package com.garderex.userapp.feature.wallet

internal class StoreGoldCopyAddressAction(
    private val viewModel: StoreGoldViewModel,
) : () -> Unit {
    override fun invoke() {
        viewModel.onCopyAddress()
    }
}
