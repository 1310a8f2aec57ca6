/*
 * Feeds app lifecycle changes into the checkout view model and tracks whether the app has gone to
 * the background. If the app goes to the background while the view model is waiting for the
 * cashier to return, it records that it left. The next foreground clears the wait and confirms the
 * payment. Any other return from the background reloads the list page or rechecks eligibility,
 * unless a submission or pay-password step is in progress.
 */
package com.garderex.userapp.feature.wallet

import com.garderex.userapp.core.platform.AppLifecycleState
import kotlinx.coroutines.flow.FlowCollector

internal class LifecycleCollector(
    private val viewModel: PickupCheckoutViewModel,
) : FlowCollector<AppLifecycleState> {
    override suspend fun emit(state: AppLifecycleState) {
        if (state == AppLifecycleState.BACKGROUND) {
            viewModel.hasEnteredBackground = true
        }
        // This is computed before the flag is cleared below, so a BACKGROUND followed by
        // FOREGROUND gives true exactly once, and a repeated FOREGROUND gives false.
        val returnedFromBackground = state == AppLifecycleState.FOREGROUND &&
            viewModel.hasEnteredBackground
        if (state == AppLifecycleState.FOREGROUND) {
            viewModel.hasEnteredBackground = false
        }
        when {
            // The cashier app took over; remember that we left so its return can be detected.
            state == AppLifecycleState.BACKGROUND &&
                viewModel.currentState.awaitingYikeCashierReturn ->
                viewModel.updateState {
                    copy(
                        yikeCashierWentBackground = true,
                    )
                }

            // This branch only matches after the branch above has set the went-background flag,
            // and because when takes the first match, this return never also triggers the refresh
            // branch.
            state == AppLifecycleState.FOREGROUND &&
                viewModel.currentState.awaitingYikeCashierReturn &&
                viewModel.currentState.yikeCashierWentBackground -> {
                viewModel.updateState {
                    copy(
                        awaitingYikeCashierReturn = false,
                    )
                }
                viewModel.confirmYikePayment(false)
            }

            returnedFromBackground &&
                !viewModel.currentState.submitting &&
                !viewModel.currentState.payPasswordVerifying &&
                !viewModel.currentState.showPayPassword -> {
                if (viewModel.currentState.page == PickupPage.LIST) {
                    viewModel.loadCurrentList(true)
                } else {
                    viewModel.refreshPickupEligibility()
                }
            }
        }
    }
}
