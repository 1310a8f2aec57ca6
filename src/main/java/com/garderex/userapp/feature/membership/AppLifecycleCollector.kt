/*
 * Tracks a pending Yike cashier payment across app lifecycle events: a BACKGROUND event records
 * that the app was left, and a later FOREGROUND event starts payment confirmation.
 */
package com.garderex.userapp.feature.membership

import com.garderex.userapp.core.platform.AppLifecycleState
import kotlinx.coroutines.flow.FlowCollector

/**
 * 处理易客收银台前后台回流确认。
 */
internal class AppLifecycleCollector(
    private val viewModel: MembershipViewModel,
) : FlowCollector<AppLifecycleState> {
    override suspend fun emit(value: AppLifecycleState) {
        when {
            value == AppLifecycleState.BACKGROUND &&
                viewModel.currentState.awaitingYikeCashierReturn -> {
                viewModel.updateState { it.copy(yikeCashierWentBackground = true) }
            }

            // Requiring the background flag ignores FOREGROUND events that arrive before the app
            // was ever left.
            value == AppLifecycleState.FOREGROUND &&
                viewModel.currentState.awaitingYikeCashierReturn &&
                viewModel.currentState.yikeCashierWentBackground -> {
                // Clearing the waiting flag before confirming means later FOREGROUND events do not
                // start another confirmation.
                viewModel.updateState { it.copy(awaitingYikeCashierReturn = false) }
                viewModel.confirmYikePayment(false)
            }
        }
    }
}
