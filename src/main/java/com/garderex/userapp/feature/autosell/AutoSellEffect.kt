/*
 * One-time outcomes of the auto-sell screen: a toast message (validation, submit and cancel
 * results, load failures).
 */
package com.garderex.userapp.feature.autosell

import com.garderex.userapp.core.mvi.UiEffect

sealed interface AutoSellEffect : UiEffect {
    data class ShowToast(val message: String) : AutoSellEffect
}
