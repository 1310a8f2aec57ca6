/*
 * One-off merchant store outcome: a toast message.
 */
package com.garderex.userapp.feature.home

import com.garderex.userapp.core.mvi.UiEffect

sealed interface MerchantStoreEffect : UiEffect {
    data class ShowToast(val message: String) : MerchantStoreEffect
}
