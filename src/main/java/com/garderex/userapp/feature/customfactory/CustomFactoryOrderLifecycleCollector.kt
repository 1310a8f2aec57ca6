/*
 * Watches app foreground and background changes to notice when the user comes back from the Yike
 * cashier, and then starts payment confirmation. A BACKGROUND event while a return is awaited sets
 * a flag. A later FOREGROUND event with both flags set confirms the payment.
 */
package com.garderex.userapp.feature.customfactory

import com.garderex.userapp.core.platform.AppLifecycleState

import kotlinx.coroutines.flow.FlowCollector

internal class CustomFactoryOrderLifecycleCollector(
    private val viewModel: CustomFactoryOrderViewModel,
) : FlowCollector<AppLifecycleState> {
    override suspend fun emit(value: AppLifecycleState) {
        when {
            value == AppLifecycleState.BACKGROUND &&
                viewModel.currentState.awaitingYikeCashierReturn -> {
                viewModel.updateState { it.copy(yikeCashierWentBackground = true) }
            }
            value == AppLifecycleState.FOREGROUND &&
                viewModel.currentState.awaitingYikeCashierReturn &&
                viewModel.currentState.yikeCashierWentBackground -> {
                // The awaiting flag is cleared before confirming, so a later FOREGROUND event no
                // longer matches and cannot confirm again.
                viewModel.updateState { it.copy(awaitingYikeCashierReturn = false) }
                viewModel.confirmYikePayment(launchFailed = false)
            }
        }
    }
}
