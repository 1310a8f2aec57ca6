/*
 * Turns app lifecycle events into a confirmation trigger: a background event while awaiting the
 * cashier is recorded, and only a foreground event after it ends the wait and confirms.
 */
package com.garderex.userapp.feature.flashsale

import com.garderex.userapp.core.platform.AppLifecycleState

import kotlinx.coroutines.flow.FlowCollector

// Confirms the Yike payment once the app returns from the external cashier.
internal class StateCollector(
    private val model: FlashSaleConfirmViewModel
) : FlowCollector<AppLifecycleState> {
    override suspend fun emit(state: AppLifecycleState) {
        if (state == AppLifecycleState.BACKGROUND && model.currentState.awaitingYikeCashierReturn) {
            model.updateState { it.copy(yikeCashierWentBackground = true) }
        } else if (state == AppLifecycleState.FOREGROUND && model.currentState.awaitingYikeCashierReturn &&
            model.currentState.yikeCashierWentBackground
        ) {
            // Cleared first so a later foreground event no longer matches and confirmation is not
            // started twice.
            model.updateState { it.copy(awaitingYikeCashierReturn = false) }
            model.confirmYikePayment(false)
        }
    }
}
