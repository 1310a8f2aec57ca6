/*
 * Routes effects from the gold bar pay-order view model to the host: success and navigation
 * effects invoke the matching callbacks, toasts go into a shared Compose state, and a cashier
 * launch calls the launcher and feeds its result back to the view model as an event.
 */
package com.garderex.userapp.feature.goldbar

import androidx.compose.runtime.MutableState

import com.garderex.userapp.core.platform.YikeCashierLauncher
import com.garderex.userapp.core.util.toSafeUserMessage

import kotlinx.coroutines.flow.FlowCollector

internal class GoldBarPayOrderEffectCollector(
    private val onSubmitSuccess: (GoldBarPaymentSuccess) -> Unit,
    private val onOpenAddress: () -> Unit,
    private val onOpenRecharge: () -> Unit,
    private val onRequireRealName: () -> Unit,
    private val onOrderExpired: () -> Unit,
    private val viewModel: GoldBarPayOrderViewModel,
    private val yikeCashierLauncher: YikeCashierLauncher,
    private val toastDelegate: MutableState<String>,
) : FlowCollector<GoldBarPayOrderEffect> {
    override suspend fun emit(value: GoldBarPayOrderEffect) {
        // Exhaustive over the sealed interface, so a new effect type fails compilation until it is
        // handled here.
        when (value) {
            is GoldBarPayOrderEffect.SubmitSuccess -> onSubmitSuccess(value.result)

            is GoldBarPayOrderEffect.ShowToast ->
                toastDelegate.value = value.message.toSafeUserMessage()

            GoldBarPayOrderEffect.NavigateAddressList -> onOpenAddress()

            GoldBarPayOrderEffect.NavigateRecharge -> onOpenRecharge()

            GoldBarPayOrderEffect.NavigateIdentityVerification -> onRequireRealName()

            GoldBarPayOrderEffect.NavigateGoldBarOrders -> onOrderExpired()

            is GoldBarPayOrderEffect.LaunchYikeCashier -> {
                val launched = yikeCashierLauncher.openCashier(
                    method = value.method,
                    paymentNo = value.paymentNo,
                    checkoutToken = value.checkoutToken,
                )
                // Sends the launcher's result whether true or false, so the view model also learns
                // when the cashier did not open.
                viewModel.sendEvent(GoldBarPayOrderEvent.YikeCashierLaunchResult(launched))
            }
        }
    }
}
