/*
 * Maps list-screen effects onto the UI: ShowError shows a snackbar and suspends until it is
 * dismissed, which holds back later effects, while product and order navigation go to the host's
 * callbacks.
 */
package com.garderex.userapp.feature.customfactory

import androidx.compose.material3.SnackbarHostState
import kotlinx.coroutines.flow.FlowCollector

internal class CustomFactoryEffectCollector(
    private val snackbarHostState: SnackbarHostState,
    private val onOpenProduct: (Long) -> Unit,
    private val onOpenOrders: () -> Unit,
) : FlowCollector<CustomFactoryEffect> {

    override suspend fun emit(value: CustomFactoryEffect) {
        when (value) {
            is CustomFactoryEffect.ShowError -> snackbarHostState.showSnackbar(value.message)
            is CustomFactoryEffect.NavigateToProduct -> onOpenProduct(value.productId)
            CustomFactoryEffect.NavigateToOrders -> onOpenOrders()
        }
    }
}
