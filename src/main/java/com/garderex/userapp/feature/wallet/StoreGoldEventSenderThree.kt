/*
 * Event callback that passes each event straight through to the view model's sendEvent.
 */
package com.garderex.userapp.feature.wallet

internal class StoreGoldEventSenderThree(
    private val viewModel: StoreGoldViewModel,
) : (StoreGoldEvent) -> Unit {
    override fun invoke(event: StoreGoldEvent) {
        viewModel.sendEvent(event)
    }
}
