/*
 * One-shot effects of the after-sale screens: a toast message, and a submitted application.
 */
package com.garderex.userapp.feature.aftersale

import com.garderex.userapp.core.mvi.UiEffect

sealed interface AfterSaleEffect : UiEffect {
    data class ShowToast(val message: String) : AfterSaleEffect
    data object Submitted : AfterSaleEffect
}
