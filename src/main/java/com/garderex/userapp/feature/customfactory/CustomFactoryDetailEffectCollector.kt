/*
 * Turns each one-shot effect from the custom factory detail screen into a UI action: errors become
 * snackbars, while order creation, the real-name step and material payment go to the host's
 * callbacks. The payment callback also receives a continuation that ignores its amount and sends
 * MaterialBalanceReturned back to the view model.
 */
package com.garderex.userapp.feature.customfactory

import androidx.compose.material3.SnackbarHostState
import com.garderex.userapp.feature.materialtopup.MaterialTopUpCheckout
import kotlinx.coroutines.flow.FlowCollector

internal class CustomFactoryDetailEffectCollector(
    private val snackbarHostState: SnackbarHostState,
    private val onOrderCreated: (String) -> Unit,
    private val onRequireRealName: () -> Unit,
    private val onNavigateMaterialPayment: (MaterialTopUpCheckout, (Double) -> Unit) -> Unit,
    private val viewModel: CustomFactoryDetailViewModel,
) : FlowCollector<CustomFactoryDetailEffect> {

    /**
     * For ShowError this suspends until the snackbar is dismissed, so the next effect in the flow
     * waits behind it.
     */
    override suspend fun emit(value: CustomFactoryDetailEffect) {
        when (value) {
            is CustomFactoryDetailEffect.ShowError -> snackbarHostState.showSnackbar(value.message)
            is CustomFactoryDetailEffect.OrderCreated -> onOrderCreated(value.orderNo)
            CustomFactoryDetailEffect.NavigateToRealName -> onRequireRealName()
            is CustomFactoryDetailEffect.NavigateToMaterialPayment -> onNavigateMaterialPayment(
                value.checkout,
            ) { _ ->
                viewModel.sendEvent(
                    CustomFactoryDetailEvent.MaterialBalanceReturned,
                )
            }
        }
    }
}
