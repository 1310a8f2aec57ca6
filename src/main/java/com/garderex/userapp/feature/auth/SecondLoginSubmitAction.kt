/*
 * A no-argument handler like LoginSubmitAction, forwarding its held view model, state and pending
 * agreement action to requestSubmit.
 */
package com.garderex.userapp.feature.auth

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

private class SecondLoginSubmitAction(
    private val viewModel: LoginViewModel,
    private val state: State<LoginState>,
    private val pendingAgreementAction: MutableState<AgreementAction?>,
) : () -> Unit {
    override fun invoke() {
        requestSubmit(viewModel, state, pendingAgreementAction)
    }
}
