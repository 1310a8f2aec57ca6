/*
 * Turns app lifecycle changes into Yike cashier return detection: going to background while
 * awaiting the cashier is recorded, and a later foreground return triggers payment confirmation.
 */
package com.garderex.userapp.feature.order

import com.garderex.userapp.core.platform.AppLifecycleState
import kotlinx.coroutines.flow.FlowCollector

private class AppLifecycleCollector(
    private val viewModel: OrderConfirmViewModel
) : FlowCollector<AppLifecycleState> {
    override suspend fun emit(value: AppLifecycleState) {
        if (value == AppLifecycleState.BACKGROUND && viewModel.currentState.awaitingYikeCashierReturn) {
            viewModel.updateState { it.copy(yikeCashierWentBackground = true) }
        } else if (value == AppLifecycleState.FOREGROUND
            && viewModel.currentState.awaitingYikeCashierReturn
            && viewModel.currentState.yikeCashierWentBackground
        ) {
            // Clearing the waiting flag first keeps later foreground events from entering this
            // branch again.
            viewModel.updateState { it.copy(awaitingYikeCashierReturn = false) }
            viewModel.confirmYikePayment(false)
        }
    }
}
