/*
 * Handles settings-account effects for the password-change screen: a toast message is passed
 * through toSafeUserMessage into the shared toast state, and a password update calls onBack.
 */
package com.garderex.userapp.feature.mine

import androidx.compose.runtime.MutableState
import com.garderex.userapp.core.util.toSafeUserMessage
import kotlinx.coroutines.flow.FlowCollector

private class ChangePasswordEffectCollector(
    private val onBack: () -> Unit,
    private val toast: MutableState<String>,
) : FlowCollector<SettingsAccountEffect> {
    override suspend fun emit(effect: SettingsAccountEffect) {
        // Only toast and password-updated effects do anything here; customer-chat and
        // account-cancellation effects fall through to Unit.
        when (effect) {
            is SettingsAccountEffect.ShowToast -> toast.value = effect.message.toSafeUserMessage()
            SettingsAccountEffect.PasswordUpdated -> onBack()
            is SettingsAccountEffect.OpenCustomerChat,
            SettingsAccountEffect.AccountCancelled,
            -> Unit
        }
    }
}
