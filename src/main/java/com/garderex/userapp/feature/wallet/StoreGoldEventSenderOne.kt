/*
 * Exposes the view model as an event callback that forwards each event to sendEvent.
 */
package com.garderex.userapp.feature.wallet

internal class StoreGoldEventSenderOne(
    private val viewModel: StoreGoldViewModel,
) : (StoreGoldEvent) -> Unit {
    override fun invoke(event: StoreGoldEvent) {
        viewModel.sendEvent(event)
    }
}
