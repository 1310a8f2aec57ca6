/*
 * Routes each LoginEffect from a flow: navigation and privacy effects call the supplied callbacks,
 * while toast and error messages go through toSafeUserMessage into the shared toast state.
 */
package com.garderex.userapp.feature.auth

import androidx.compose.runtime.MutableState
import com.garderex.userapp.core.util.toSafeUserMessage
import kotlinx.coroutines.flow.FlowCollector

internal class LoginEffectCollector(
    private val onNavigateToHome: () -> Unit,
    private val onOpenPrivacy: () -> Unit,
    private val toast: MutableState<String?>,
) : FlowCollector<LoginEffect> {
    override suspend fun emit(value: LoginEffect) {
        // ShowToast and ShowError are handled the same way, so a later message overwrites any
        // toast value not yet shown.
        when (value) {
            is LoginEffect.NavigateToHome -> onNavigateToHome()
            is LoginEffect.ShowToast -> toast.value = value.message.toSafeUserMessage()
            is LoginEffect.ShowError -> toast.value = value.message.toSafeUserMessage()
            is LoginEffect.OpenPrivacy -> onOpenPrivacy()
        }
    }
}
