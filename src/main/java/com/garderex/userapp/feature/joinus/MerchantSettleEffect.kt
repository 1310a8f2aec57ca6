/*
 * One-off merchant settle outcomes: a toast and the signal that the application was submitted.
 */
package com.garderex.userapp.feature.joinus

import com.garderex.userapp.core.mvi.UiEffect

sealed interface MerchantSettleEffect : UiEffect {
    data class ShowToast(val message: String) : MerchantSettleEffect
    data object SubmitSuccess : MerchantSettleEffect
}
