/*
 * Watches app lifecycle while a Yike cashier payment is pending. It marks when the app leaves for
 * the cashier and confirms the payment on the next return to the foreground. Every foreground
 * event also refreshes compliance once order detail is loaded.
 */
package com.garderex.userapp.feature.goldbar

import com.garderex.userapp.core.platform.AppLifecycleState
import kotlinx.coroutines.flow.FlowCollector

internal class GoldBarPayOrderLifecycleCollector(
    private val viewModel: GoldBarPayOrderViewModel,
) : FlowCollector<AppLifecycleState> {
    override suspend fun emit(value: AppLifecycleState) {
        if (value == AppLifecycleState.BACKGROUND && viewModel.currentState.awaitingYikeCashierReturn) {
            viewModel.updateState {
                it.copy(
                    yikeCashierWentBackground = true,
                )
            }
        } else if (value == AppLifecycleState.FOREGROUND && viewModel.currentState.awaitingYikeCashierReturn) {
            // A foreground event with no earlier background one keeps waiting, so the confirmation
            // only runs after a real trip out to the cashier.
            if (viewModel.currentState.yikeCashierWentBackground) {
                // Back from the cashier: stop waiting and query the payment result once.
                viewModel.updateState {
                    it.copy(
                        awaitingYikeCashierReturn = false,
                    )
                }
                viewModel.confirmYikePayment(launchFailed = false)
            }
        }
        if (value == AppLifecycleState.FOREGROUND && viewModel.currentState.detail != null) {
            viewModel.refreshComplianceStatus()
        }
    }
}
