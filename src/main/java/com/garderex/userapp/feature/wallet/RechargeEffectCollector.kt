/*
 * Turns each recharge effect from the view model into a UI action: a toast, a navigation callback,
 * or launching Alipay or the Yike cashier. Payment launches are awaited, and their outcomes go
 * back to the view model as events so it can continue the recharge flow.
 */
package com.garderex.userapp.feature.wallet

import androidx.compose.runtime.MutableState

import com.garderex.userapp.core.platform.AlipayPayment
import com.garderex.userapp.core.platform.YikeCashierLauncher
import com.garderex.userapp.core.util.toSafeUserMessage

import kotlinx.coroutines.flow.FlowCollector

internal class RechargeEffectCollector(
    private val onRequireRealName: () -> Unit,
    private val onRechargeCompleted: () -> Unit,
    private val viewModel: RechargeViewModel,
    private val alipayPayment: AlipayPayment,
    private val cashierLauncher: YikeCashierLauncher,
    private val toast: MutableState<String>
) : FlowCollector<RechargeEffect> {
    override suspend fun emit(effect: RechargeEffect) {
        when (effect) {
            RechargeEffect.RequireRealName -> {
                toast.value = "请先进行实名认证"
                onRequireRealName()
            }

            RechargeEffect.NavigateToRechargeRecords -> {
                onRechargeCompleted()
            }

            is RechargeEffect.LaunchAlipay -> {
                // Suspends until the Alipay call returns, then hands the raw result back as
                // AlipayFinished so the view model decides what it means.
                val payResult = alipayPayment.pay(effect.orderInfo)
                viewModel.sendEvent(RechargeEvent.AlipayFinished(payResult))
            }

            is RechargeEffect.LaunchYikeCashier -> {
                // The returned flag reports only whether the cashier opened, not whether the
                // payment itself succeeded.
                val launched = cashierLauncher.openCashier(
                    method = effect.method,
                    paymentNo = effect.paymentNo,
                    checkoutToken = effect.checkoutToken
                )
                viewModel.sendEvent(RechargeEvent.YikeCashierLaunchResult(launched))
            }

            is RechargeEffect.ShowMessage -> {
                // Messages pass through toSafeUserMessage before display instead of being shown as
                // received.
                toast.value = effect.message.toSafeUserMessage()
            }
        }
    }
}
