/*
 * Defines the one-off actions that flash-sale confirmation emits for the screen to carry out:
 * navigation, error messages and starting a payment. Targets without parameters are data objects,
 * and the others carry the data their receiver needs.
 */
package com.garderex.userapp.feature.flashsale

import com.garderex.userapp.core.mvi.UiEffect
import com.garderex.userapp.domain.model.YikePaymentMethod
import com.garderex.userapp.feature.materialtopup.MaterialTopUpCheckout

sealed interface FlashSaleConfirmEffect : UiEffect {
    data object NavigateToAddressList : FlashSaleConfirmEffect

    data object NavigateBack : FlashSaleConfirmEffect

    data object NavigateToOrders : FlashSaleConfirmEffect

    data object NavigateToRealName : FlashSaleConfirmEffect

    data object NavigateToRecharge : FlashSaleConfirmEffect

    /**
     * Passes the prepared top-up checkout on to material payment.
     */
    data class NavigateToMaterialPayment(
        val checkout: MaterialTopUpCheckout,
    ) : FlashSaleConfirmEffect

    data class ShowError(
        val message: String,
    ) : FlashSaleConfirmEffect

    /**
     * Carries the method, payment number and checkout token together in one effect.
     */
    data class LaunchYikeCashier(
        val method: YikePaymentMethod,
        val paymentNo: String,
        val checkoutToken: String,
    ) : FlashSaleConfirmEffect

    /**
     * Carries the order info along with its order number.
     */
    data class LaunchAlipay(
        val orderInfo: String,
        val orderNo: String,
    ) : FlashSaleConfirmEffect
}
