/*
 * Turns each one-shot order effect into a UI action: a snackbar message, a navigation callback, or
 * a payment launch. Alipay and the cashier are awaited inline, and their outcomes go back to the
 * view model as events, so the view model learns a result only after this collector resumes.
 * Because emit suspends on the snackbar and on payment, later effects in the flow wait until these
 * calls return.
 */
package com.garderex.userapp.feature.customfactory

import androidx.compose.material3.SnackbarHostState
import com.garderex.userapp.core.platform.AlipayPayment
import com.garderex.userapp.core.platform.AlipayResult
import com.garderex.userapp.core.platform.YikeCashierLauncher
import kotlinx.coroutines.flow.FlowCollector

internal class CustomFactoryConfirmEffectCollector(
    private val snackbar: SnackbarHostState,
    private val onSelectAddress: () -> Unit,
    private val onNavigateRecharge: () -> Unit,
    private val alipayPayment: AlipayPayment,
    private val viewModel: CustomFactoryOrderViewModel,
    private val yikeCashierLauncher: YikeCashierLauncher,
    private val onPaymentSuccess: () -> Unit,
) : FlowCollector<CustomFactoryOrderEffect> {
    override suspend fun emit(value: CustomFactoryOrderEffect) {
        when (value) {
            is CustomFactoryOrderEffect.ShowMessage -> snackbar.showSnackbar(value.message)
            CustomFactoryOrderEffect.NavigateToAddressList -> onSelectAddress()
            CustomFactoryOrderEffect.NavigateToRecharge -> onNavigateRecharge()
            is CustomFactoryOrderEffect.LaunchAlipay -> {
                // Processing is handled the same as Success. Cancelled sends a fixed message, and
                // a Failure with a blank message falls back to a fixed default text.
                when (val r = alipayPayment.pay(value.orderInfo)) {
                    // A payment still processing is reported as finished successfully
                    AlipayResult.Success, AlipayResult.Processing ->
                        viewModel.sendEvent(CustomFactoryOrderEvent.AlipayFinished(true))
                    AlipayResult.Cancelled ->
                        viewModel.sendEvent(CustomFactoryOrderEvent.AlipayFinished(false, "已取消支付"))
                    is AlipayResult.Failure ->
                        viewModel.sendEvent(
                            CustomFactoryOrderEvent.AlipayFinished(false, r.message.ifBlank { "支付失败" }),
                        )
                }
            }
            is CustomFactoryOrderEffect.LaunchYikeCashier -> {
                val ok = yikeCashierLauncher.openCashier(value.method, value.paymentNo, value.checkoutToken)
                // Only the boolean returned by openCashier is reported, and no payment outcome is
                // read here.
                viewModel.sendEvent(CustomFactoryOrderEvent.YikeCashierLaunchResult(ok))
            }
            CustomFactoryOrderEffect.PaymentSucceeded -> onPaymentSuccess()
        }
    }
}
