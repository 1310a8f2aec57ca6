/*
 * Turns each flash-sale effect from a flow into UI work: navigation callbacks for detail and order
 * list, or a snackbar for errors.
 */
package com.garderex.userapp.feature.flashsale

import androidx.compose.material3.SnackbarHostState
import kotlinx.coroutines.flow.FlowCollector

internal class FlashSaleEffectCollector(
    private val onNavigateToDetail: (Long) -> Unit,
    private val onNavigateToOrders: () -> Unit,
    private val snackbarHostState: SnackbarHostState
) : FlowCollector<FlashSaleEffect> {
    override suspend fun emit(value: FlashSaleEffect) {
        when (value) {
            is FlashSaleEffect.NavigateToDetail -> onNavigateToDetail(value.productId)
            FlashSaleEffect.NavigateToOrderList -> onNavigateToOrders()
            is FlashSaleEffect.ShowError -> snackbarHostState.showSnackbar(value.message)
        }
    }
}
