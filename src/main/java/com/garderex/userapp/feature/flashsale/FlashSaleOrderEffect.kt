/*
 * One-off flash-sale order results: show an error message, or open confirmation with the preorder
 * number and msOrderId.
 */
package com.garderex.userapp.feature.flashsale

import com.garderex.userapp.core.mvi.UiEffect

sealed interface FlashSaleOrderEffect : UiEffect {
    data class ShowError(val message: String) : FlashSaleOrderEffect
    data class NavigateToConfirm(
        val preOrderNo: String,
        val msOrderId: String
    ) : FlashSaleOrderEffect
}
