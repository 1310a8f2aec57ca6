/*
 * Forwards every received event unchanged to the view model's sendEvent, acting as an event
 * callback.
 */
package com.garderex.userapp.feature.wallet

internal class StoreGoldEventSenderTwo(
    private val viewModel: StoreGoldViewModel,
) : (StoreGoldEvent) -> Unit {
    override fun invoke(event: StoreGoldEvent) {
        viewModel.sendEvent(event)
    }
}
