/*
 * One-off cart outcomes: open checkout with a pre-order number, or show an error message.
 */
package com.garderex.userapp.feature.cart

import com.garderex.userapp.core.mvi.UiEffect

sealed interface CartEffect : UiEffect {
    data class NavigateToCheckout(val preOrderNo: String) : CartEffect
    data class ShowError(val message: String) : CartEffect
}
