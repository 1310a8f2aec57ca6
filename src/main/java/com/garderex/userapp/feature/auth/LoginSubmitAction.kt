/*
 * Wraps requestSubmit as a no-argument handler that carries the view model, login state and
 * pending agreement action.
 */
package com.garderex.userapp.feature.auth

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

private class LoginSubmitAction(
    private val viewModel: LoginViewModel,
    private val state: State<LoginState>,
    private val pendingAgreementAction: MutableState<AgreementAction?>,
) : () -> Unit {
    override fun invoke() {
        requestSubmit(viewModel, state, pendingAgreementAction)
    }
}
