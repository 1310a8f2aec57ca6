/*
 * Wraps afterPaymentCompleted as a state-to-state function object for code that expects a checkout
 * state transform.
 */
package com.garderex.userapp.feature.wallet

private object AfterPaymentCompletedUpdate : (PickupCheckoutState) -> PickupCheckoutState {
    override operator fun invoke(state: PickupCheckoutState): PickupCheckoutState =
        state.afterPaymentCompleted()
}
