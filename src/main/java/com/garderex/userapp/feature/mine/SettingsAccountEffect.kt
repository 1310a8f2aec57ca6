/*
 * Lists the one-time results the settings, password and customer-service screen can receive as
 * UiEffect values.
 */
package com.garderex.userapp.feature.mine

import com.garderex.userapp.core.mvi.UiEffect
import com.garderex.userapp.domain.model.CustomerServiceTeam

/**
 * 设置/密码/客服 页 Effect.
 */
sealed interface SettingsAccountEffect : UiEffect {
    data class ShowToast(val message: String) : SettingsAccountEffect
    data class OpenCustomerChat(val team: CustomerServiceTeam) : SettingsAccountEffect
    /**
     * These are field-less signals, each a single data object instance.
     */
    data object PasswordUpdated : SettingsAccountEffect
    data object AccountCancelled : SettingsAccountEffect
}
