/*
 * One-shot effects of the LockPrice order list: a toast message.
 */
package com.garderex.userapp.feature.order

import com.garderex.userapp.core.mvi.UiEffect

sealed interface LockPriceOrderListEffect : UiEffect {
    data class ShowToast(val message: String) : LockPriceOrderListEffect
}
