/*
 * One-off effects from the flash-sale detail screen: an error message, or navigation to material
 * payment, to confirmation by pre-order number, to login, to the real-name screen or back.
 */
package com.garderex.userapp.feature.flashsale

import com.garderex.userapp.core.mvi.UiEffect
import com.garderex.userapp.feature.materialtopup.MaterialTopUpCheckout

sealed interface FlashSaleDetailEffect : UiEffect {
    data class ShowError(val message: String) : FlashSaleDetailEffect
    data class NavigateToMaterialPayment(val checkout: MaterialTopUpCheckout) : FlashSaleDetailEffect
    data class NavigateToConfirm(val preOrderNo: String) : FlashSaleDetailEffect
    data object NavigateToLogin : FlashSaleDetailEffect
    data object NavigateToRealName : FlashSaleDetailEffect
    data object NavigateBack : FlashSaleDetailEffect
}
