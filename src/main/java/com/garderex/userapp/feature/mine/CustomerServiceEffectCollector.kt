/*
 * Handles settings-account effects for the customer-service screen: an open-chat effect hands its
 * team to onTeamClick, and a toast message is passed through toSafeUserMessage into the shared
 * toast state.
 */
package com.garderex.userapp.feature.mine

import androidx.compose.runtime.MutableState
import com.garderex.userapp.core.util.toSafeUserMessage
import com.garderex.userapp.domain.model.CustomerServiceTeam
import kotlinx.coroutines.flow.FlowCollector

private class CustomerServiceEffectCollector(
    private val onTeamClick: (CustomerServiceTeam) -> Unit,
    private val toast: MutableState<String>,
) : FlowCollector<SettingsAccountEffect> {
    override suspend fun emit(effect: SettingsAccountEffect) {
        when (effect) {
            is SettingsAccountEffect.OpenCustomerChat -> onTeamClick(effect.team)
            is SettingsAccountEffect.ShowToast -> toast.value = effect.message.toSafeUserMessage()
            // Password-updated and account-cancelled effects do nothing on this screen.
            SettingsAccountEffect.PasswordUpdated,
            SettingsAccountEffect.AccountCancelled,
            -> Unit
        }
    }
}
