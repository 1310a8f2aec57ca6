/*
 * Carries out one-shot checkout effects from PickupCheckoutViewModel. Text effects write into the
 * shared message state, and a low balance raises a flag. Payment effects call the Alipay or Yike
 * cashier launcher and send the outcome back to the same view model as an event, which closes the
 * loop.
 */
package com.garderex.userapp.feature.wallet

import androidx.compose.runtime.MutableState

import com.garderex.userapp.core.platform.AlipayPayment
import com.garderex.userapp.core.platform.YikeCashierLauncher

import kotlinx.coroutines.flow.FlowCollector

internal class PickupCheckoutEffectCollector(
    private val viewModel: PickupCheckoutViewModel,
    private val alipayPayment: AlipayPayment,
    private val yikeCashierLauncher: YikeCashierLauncher,
    private val message: MutableState<String?>,
    private val showBalanceInsufficient: MutableState<Boolean>
) : FlowCollector<PickupCheckoutEffect> {
    override suspend fun emit(value: PickupCheckoutEffect) {
        when (value) {
            is PickupCheckoutEffect.Message -> {
                message.value = value.value
            }

            PickupCheckoutEffect.BalanceInsufficient -> {
                // This collector only ever sets the flag to true and never clears it.
                showBalanceInsufficient.value = true
            }

            is PickupCheckoutEffect.PaymentCompleted -> {
                // This overwrites any earlier message with a success notice that carries the order
                // number.
                message.value = "支付成功，订单号：${value.orderNo}"
            }

            is PickupCheckoutEffect.LaunchAlipay -> {
                // pay suspends this collector, so later effects wait until the payment call
                // returns.
                val payResult = alipayPayment.pay(value.orderInfo)
                // The effect's order number travels back together with the raw pay result.
                viewModel.sendEvent(
                    PickupCheckoutEvent.AlipayFinished(
                        orderNo = value.orderNo,
                        result = payResult
                    )
                )
            }

            is PickupCheckoutEffect.LaunchYikeCashier -> {
                val result = yikeCashierLauncher.openCashier(
                    method = value.method,
                    paymentNo = value.paymentNo,
                    checkoutToken = value.checkoutToken
                )
                // Only the launch result is sent back, and the method, payment number and token
                // are not echoed.
                viewModel.sendEvent(PickupCheckoutEvent.YikeCashierLaunchResult(result))
            }
        }
    }
}
