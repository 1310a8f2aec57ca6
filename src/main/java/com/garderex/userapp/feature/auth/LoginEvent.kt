/*
 * Defines the closed set of login-screen actions as UiEvent values. Field edits carry the new text
 * or flag, while payload-free actions such as sending a code or submitting are singleton objects.
 */
package com.garderex.userapp.feature.auth

import com.garderex.userapp.core.mvi.UiEvent

sealed interface LoginEvent : UiEvent {
    data class PageChanged(val page: AuthPage) : LoginEvent
    data class TabChanged(val tab: LoginTab) : LoginEvent
    data class AccountChanged(val value: String) : LoginEvent
    data class PasswordChanged(val value: String) : LoginEvent
    data class ConfirmPasswordChanged(val value: String) : LoginEvent
    data class InviteCodeChanged(val value: String) : LoginEvent
    data class CaptchaChanged(val value: String) : LoginEvent
    data class AgreedChanged(val value: Boolean) : LoginEvent
    data object SendCode : LoginEvent
    data object Submit : LoginEvent
    data object WeChatQuickLogin : LoginEvent
    data object OpenPrivacy : LoginEvent
    /**
     * The WeChat bind events form their own phone and captcha flow, separate from the main account
     * and captcha fields.
     */
    data class WeChatBindPhoneChanged(val value: String) : LoginEvent
    data class WeChatBindCaptchaChanged(val value: String) : LoginEvent
    data object SendWechatBindCode : LoginEvent
    data object SubmitWechatBind : LoginEvent
    data object DismissWechatBind : LoginEvent
}
