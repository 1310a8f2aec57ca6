/*
 * Enumerates the user actions the settings, password and customer-service screen sends as UiEvent
 * values, grouped into profile and team loading, the password form, and account cancellation.
 * Events that carry input hold it as a field, while the rest are field-less data objects.
 */
package com.garderex.userapp.feature.mine

import com.garderex.userapp.core.mvi.UiEvent
import com.garderex.userapp.domain.model.CustomerServiceTeam

/**
 * 设置/密码/客服 页 Event.
 */
sealed interface SettingsAccountEvent : UiEvent {
    data object LoadProfile : SettingsAccountEvent
    data object LoadCustomerTeams : SettingsAccountEvent
    data object RefreshCustomerTeams : SettingsAccountEvent

    data class SelectCustomerTeam(val team: CustomerServiceTeam) : SettingsAccountEvent

    /**
     * The chosen PasswordEditTab comes with the event, while the captcha and each of the four
     * password fields get their own change event carrying a String.
     */
    data class SelectPasswordTab(val tab: PasswordEditTab) : SettingsAccountEvent
    data class CaptchaChanged(val value: String) : SettingsAccountEvent
    data class LoginPasswordChanged(val value: String) : SettingsAccountEvent
    data class LoginPasswordRepeatChanged(val value: String) : SettingsAccountEvent
    data class PayPasswordChanged(val value: String) : SettingsAccountEvent
    data class PayPasswordRepeatChanged(val value: String) : SettingsAccountEvent
    data object SendCode : SettingsAccountEvent
    data object SubmitPassword : SettingsAccountEvent

    data object LoadCancelAgreement : SettingsAccountEvent
    data object ConfirmCancelAccount : SettingsAccountEvent
}
