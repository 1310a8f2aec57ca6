/*
 * Routes each flash-sale confirm effect to a UI action or a payment call, and feeds payment
 * outcomes back into the view model as events. Because emit suspends, a slow step such as showing
 * a snackbar or waiting on Alipay holds up the handling of the next effect until it returns.
 */
package com.garderex.userapp.feature.flashsale

import androidx.compose.material3.SnackbarHostState
import com.garderex.userapp.core.platform.AlipayPayment
import com.garderex.userapp.core.platform.AlipayResult
import com.garderex.userapp.core.platform.YikeCashierLauncher
import com.garderex.userapp.feature.materialtopup.MaterialTopUpCheckout
import kotlinx.coroutines.flow.FlowCollector

/**
 * ViewModel 一次性副作用到 Compose 行为的转发器。
 */
internal class FlashSaleConfirmEffectCollector(
    private val snackbarHostState: SnackbarHostState,
    private val alipayPayment: AlipayPayment,
    private val viewModel: FlashSaleConfirmViewModel,
    private val yikeCashierLauncher: YikeCashierLauncher,
    private val onNavigateToOrders: () -> Unit,
    private val onSelectAddress: () -> Unit,
    private val onNavigateRecharge: () -> Unit,
    private val onRequireRealName: () -> Unit,
    private val onNavigateMaterialPayment: (MaterialTopUpCheckout, (Double) -> Unit) -> Unit,
    private val onBack: () -> Unit
) : FlowCollector<FlashSaleConfirmEffect> {
    override suspend fun emit(value: FlashSaleConfirmEffect) {
        when (value) {
            is FlashSaleConfirmEffect.ShowError -> {
                // showSnackbar suspends until the snackbar is dismissed, so effects queued behind
                // an error wait for it.
                snackbarHostState.showSnackbar(value.message)
            }
            is FlashSaleConfirmEffect.LaunchAlipay -> {
                val result = alipayPayment.pay(value.orderInfo)
                when (result) {
                    // Processing counts as success, so the view model continues as if paid while
                    // the result is still pending.
                    AlipayResult.Success, AlipayResult.Processing ->
                        viewModel.sendEvent(FlashSaleConfirmEvent.AlipayFinished(success = true))
                    // Cancellation sends a fixed message, and a failure with a blank message falls
                    // back to a generic one, so the view model always gets readable text when
                    // success is false.
                    AlipayResult.Cancelled ->
                        viewModel.sendEvent(FlashSaleConfirmEvent.AlipayFinished(success = false, message = "取消支付"))
                    is AlipayResult.Failure ->
                        viewModel.sendEvent(
                            FlashSaleConfirmEvent.AlipayFinished(success = false, message = result.message.ifBlank { "支付失败" })
                        )
                }
            }
            is FlashSaleConfirmEffect.LaunchYikeCashier -> {
                val launched = yikeCashierLauncher.openCashier(
                    method = value.method,
                    paymentNo = value.paymentNo,
                    checkoutToken = value.checkoutToken
                )
                // Only whether the cashier opened is reported; no payment outcome comes back
                // through this branch.
                viewModel.sendEvent(FlashSaleConfirmEvent.YikeCashierLaunchResult(launched))
            }
            // Plain navigation effects send nothing back, whereas material payment passes a
            // callback so the refreshed balance returns as MaterialBalanceRefreshed.
            FlashSaleConfirmEffect.NavigateToOrders -> onNavigateToOrders()
            FlashSaleConfirmEffect.NavigateToAddressList -> onSelectAddress()
            FlashSaleConfirmEffect.NavigateToRecharge -> onNavigateRecharge()
            FlashSaleConfirmEffect.NavigateToRealName -> onRequireRealName()
            is FlashSaleConfirmEffect.NavigateToMaterialPayment ->
                onNavigateMaterialPayment(value.checkout) { balance ->
                    viewModel.sendEvent(FlashSaleConfirmEvent.MaterialBalanceRefreshed(balance))
                }
            FlashSaleConfirmEffect.NavigateBack -> onBack()
        }
    }
}
