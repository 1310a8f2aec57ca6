/*
 * One-time outcomes of the price-alert screen: an error, a created or deleted alert, and the
 * notice that a live price reached an alert's target.
 */
package com.garderex.userapp.feature.autotrade

import com.garderex.userapp.core.mvi.UiEffect

sealed interface AutoTradeEffect : UiEffect {
    data class ShowError(val message: String) : AutoTradeEffect
    data object CreateSuccess : AutoTradeEffect
    data object CancelSuccess : AutoTradeEffect
    data class ShowAlert(val message: String) : AutoTradeEffect
}
