/*
 * Detects a return from the external Yike cashier. While a return is awaited, moving to the
 * background sets a flag, and a later foreground event clears the wait and confirms the recharge.
 * Requiring the background step first keeps a foreground event that comes before the cashier takes
 * over from triggering confirmation.
 */
package com.garderex.userapp.feature.wallet

import com.garderex.userapp.core.platform.AppLifecycleState

import kotlinx.coroutines.flow.FlowCollector

internal class RechargeLifecycleCollector(
    private val viewModel: RechargeViewModel
) : FlowCollector<AppLifecycleState> {
    override suspend fun emit(lifecycleState: AppLifecycleState) {
        if (lifecycleState == AppLifecycleState.BACKGROUND &&
            viewModel.currentState.awaitingYikeCashierReturn
        ) {
            viewModel.updateState {
                copy(yikeCashierWentBackground = true)
            }
        } else if (
            lifecycleState == AppLifecycleState.FOREGROUND &&
            viewModel.currentState.awaitingYikeCashierReturn &&
            viewModel.currentState.yikeCashierWentBackground
        ) {
            viewModel.updateState {
                copy(awaitingYikeCashierReturn = false)
            }
            viewModel.confirmYikeRecharge(false)
        }
    }
}
