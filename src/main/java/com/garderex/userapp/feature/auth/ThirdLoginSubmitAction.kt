/*
 * Another no-argument handler like LoginSubmitAction, delegating to requestSubmit with its held
 * view model, state and pending agreement action.
 */
package com.garderex.userapp.feature.auth

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

private class ThirdLoginSubmitAction(
    private val viewModel: LoginViewModel,
    private val state: State<LoginState>,
    private val pendingAgreementAction: MutableState<AgreementAction?>,
) : () -> Unit {
    override fun invoke() {
        requestSubmit(viewModel, state, pendingAgreementAction)
    }
}
