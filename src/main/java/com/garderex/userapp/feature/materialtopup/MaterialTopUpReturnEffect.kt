/*
 * A one-shot effect that returns the user to the source screen with the resulting balance.
 */
package com.garderex.userapp.feature.materialtopup

import com.garderex.userapp.core.mvi.UiEffect

sealed interface MaterialTopUpReturnEffect : UiEffect {
    data class ReturnToSource(val balanceGrams: Double) : MaterialTopUpReturnEffect
}
