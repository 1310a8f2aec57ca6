/*
 * Turns gold bar cart effects into UI actions: a snackbar for messages, or checkout navigation
 * with the order number.
 */
package com.garderex.userapp.feature.cart

import androidx.compose.material3.SnackbarHostState
import kotlinx.coroutines.flow.FlowCollector

private class GoldBarEffectCollector(
    private val snackbarHostState: SnackbarHostState,
    private val onGoldBarCheckout: (String) -> Unit,
) : FlowCollector<GoldBarCartEffect> {
    override suspend fun emit(effect: GoldBarCartEffect) {
        // Showing a snackbar suspends this emit until it is dismissed, which delays later effects.
        when (effect) {
            is GoldBarCartEffect.ShowToast -> snackbarHostState.showSnackbar(effect.message)
            is GoldBarCartEffect.LockPriceSuccess -> onGoldBarCheckout(effect.orderNo)
        }
    }
}
