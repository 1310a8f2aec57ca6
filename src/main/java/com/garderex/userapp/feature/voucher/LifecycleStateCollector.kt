/*
 * Tracks lifecycle changes while a Yike cashier payment is pending. Going to the background marks
 * that the user left. Coming back to the foreground after that ends the wait and confirms the
 * payment.
 */
package com.garderex.userapp.feature.voucher

import com.garderex.userapp.core.platform.AppLifecycleState
import kotlinx.coroutines.flow.FlowCollector

internal class LifecycleStateCollector(
    private val viewModel: VoucherViewModel,
) : FlowCollector<AppLifecycleState> {
    override suspend fun emit(value: AppLifecycleState) {
        when {
            value == AppLifecycleState.BACKGROUND && viewModel.currentState.awaitingYikeCashierReturn -> {
                viewModel.updateState {
                    copy(yikeCashierWentBackground = true)
                }
            }
            // Both flags must be set, so a foreground event with no background before it is
            // ignored. The wait flag is cleared before confirming, so later foreground events stop
            // matching.
            value == AppLifecycleState.FOREGROUND &&
                viewModel.currentState.awaitingYikeCashierReturn &&
                viewModel.currentState.yikeCashierWentBackground -> {
                viewModel.updateState {
                    copy(awaitingYikeCashierReturn = false)
                }
                viewModel.confirmYikePayment(false)
            }
        }
    }
}
