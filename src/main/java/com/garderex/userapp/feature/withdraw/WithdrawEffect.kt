/*
 * One-time withdrawal outcomes: a created order's number, an error message, or a successful
 * cancellation.
 */
package com.garderex.userapp.feature.withdraw

import com.garderex.userapp.core.mvi.UiEffect

sealed interface WithdrawEffect : UiEffect {
    data class CreateSuccess(val orderNo: String) : WithdrawEffect
    data class ShowError(val message: String) : WithdrawEffect
    data object CancelSuccess : WithdrawEffect
}
