/*
 * One-shot results of the login screen: a toast or an error message, the move on after a
 * successful login, and opening the privacy policy.
 */
package com.garderex.userapp.feature.auth

import com.garderex.userapp.core.mvi.UiEffect

sealed interface LoginEffect : UiEffect {
    data class ShowToast(val message: String) : LoginEffect
    data class ShowError(val message: String) : LoginEffect
    data object NavigateToHome : LoginEffect
    data object OpenPrivacy : LoginEffect
}
