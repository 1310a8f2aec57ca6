/*
 * One-off gold price screen outcome: an error message from a failed refresh.
 */
package com.garderex.userapp.feature.goldprice

import com.garderex.userapp.core.mvi.UiEffect

sealed interface GoldPriceEffect : UiEffect {
    data class ShowError(val message: String) : GoldPriceEffect
}
