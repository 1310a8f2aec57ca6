/*
 * Turns app lifecycle events into a two-step check on the Yike cashier return. A background event
 * while a return is awaited sets a flag. A later foreground event with both flags set ends the
 * wait and confirms the payment.
 */
package com.garderex.userapp.feature.order

import com.garderex.userapp.core.platform.AppLifecycleState
import kotlinx.coroutines.flow.FlowCollector

/**
 * Watches background/foreground transitions while the Yike cashier is open:
 * going to background is recorded, and coming back to foreground afterwards
 * triggers the payment confirmation.
 */
private class AppLifecycleCollector(
    private val viewModel: OrderViewModel,
) : FlowCollector<AppLifecycleState> {
    override suspend fun emit(value: AppLifecycleState) {
        when (value) {
            AppLifecycleState.BACKGROUND -> {
                if (viewModel.currentState.awaitingYikeCashierReturn) {
                    viewModel.updateState { it.copy(yikeCashierWentBackground = true) }
                }
            }
            AppLifecycleState.FOREGROUND -> {
                if (viewModel.currentState.awaitingYikeCashierReturn && viewModel.currentState.yikeCashierWentBackground) {
                    // The wait is cleared before confirming, so a second foreground event fails
                    // the check and cannot confirm again.
                    viewModel.updateState { it.copy(awaitingYikeCashierReturn = false) }
                    viewModel.confirmYikePayment(false)
                }
            }
            else -> Unit
        }
    }
}
