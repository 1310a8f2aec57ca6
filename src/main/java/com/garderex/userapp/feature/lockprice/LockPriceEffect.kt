/*
 * One-shot outcomes of lock-price actions: an error message, a created order's number, or a
 * cancellation.
 */
package com.garderex.userapp.feature.lockprice

import com.garderex.userapp.core.mvi.UiEffect

sealed interface LockPriceEffect : UiEffect {
    data class ShowError(val message: String) : LockPriceEffect
    data class CreateSuccess(val orderNo: String) : LockPriceEffect
    data object CancelSuccess : LockPriceEffect
}
