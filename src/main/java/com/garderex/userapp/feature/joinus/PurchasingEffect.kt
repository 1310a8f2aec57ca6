/*
 * One-off purchasing agent outcomes.
 */
package com.garderex.userapp.feature.joinus

import com.garderex.userapp.core.mvi.UiEffect

/**
 * PurchasingScreen shows each ShowToast message, then clears it after 1800 ms.
 */
sealed interface PurchasingEffect : UiEffect {
    data class ShowToast(val message: String) : PurchasingEffect
}
