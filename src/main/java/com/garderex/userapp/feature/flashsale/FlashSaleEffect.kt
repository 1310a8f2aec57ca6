/*
 * One-shot flash-sale events: open the order list or a product detail, or show an error message.
 */
package com.garderex.userapp.feature.flashsale

import com.garderex.userapp.core.mvi.UiEffect

sealed interface FlashSaleEffect : UiEffect {
    data object NavigateToOrderList : FlashSaleEffect
    data class NavigateToDetail(val productId: Long) : FlashSaleEffect
    data class ShowError(val message: String) : FlashSaleEffect
}
