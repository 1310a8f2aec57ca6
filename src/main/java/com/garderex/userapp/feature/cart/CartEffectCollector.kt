/*
 * Turns cart effects into UI actions: errors appear as snackbars, and checkout navigation receives
 * the pre-order number.
 */
package com.garderex.userapp.feature.cart

import androidx.compose.material3.SnackbarHostState
import kotlinx.coroutines.flow.FlowCollector

private class CartEffectCollector(
    private val snackbarHostState: SnackbarHostState,
    private val onNavigateToCheckout: (String) -> Unit,
) : FlowCollector<CartEffect> {
    override suspend fun emit(effect: CartEffect) {
        // An error snackbar suspends collection until it is dismissed, so navigation waits behind
        // it.
        when (effect) {
            is CartEffect.ShowError -> snackbarHostState.showSnackbar(effect.message)
            is CartEffect.NavigateToCheckout -> onNavigateToCheckout(effect.preOrderNo)
        }
    }
}
