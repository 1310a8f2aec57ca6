/*
 * Adapts requestThirdPartyLogin to a (channel, channelUid) callback by holding the login state,
 * quick-login flag, view model and both pending-state holders, so callers pass only the channel
 * pair.
 */
package com.garderex.userapp.feature.auth

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

private class ThirdPartyLoginCallback(
    private val state: State<LoginState>,
    private val showWechatQuickLogin: Boolean,
    private val viewModel: LoginViewModel,
    private val pendingThirdParty: MutableState<Pair<String, String>?>,
    private val pendingAgreementAction: MutableState<AgreementAction?>,
) : (String, String) -> Unit {
    override fun invoke(channel: String, channelUid: String) {
        requestThirdPartyLogin(
            state,
            showWechatQuickLogin,
            viewModel,
            pendingThirdParty,
            pendingAgreementAction,
            channel,
            channelUid
        )
    }
}
