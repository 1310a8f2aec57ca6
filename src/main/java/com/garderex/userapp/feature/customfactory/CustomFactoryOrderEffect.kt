/*
 * One-shot effects for the custom-factory order screen: show a message, launch Alipay or the Yike
 * cashier with payment data, report payment success, or navigate to the address list or recharge.
 */
package com.garderex.userapp.feature.customfactory

import com.garderex.userapp.core.mvi.UiEffect
import com.garderex.userapp.domain.model.YikePaymentMethod

sealed interface CustomFactoryOrderEffect : UiEffect {
    data class ShowMessage(val message: String) : CustomFactoryOrderEffect
    data class LaunchAlipay(val orderInfo: String) : CustomFactoryOrderEffect
    data class LaunchYikeCashier(
        val method: YikePaymentMethod,
        val paymentNo: String,
        val checkoutToken: String,
    ) : CustomFactoryOrderEffect
    data object PaymentSucceeded : CustomFactoryOrderEffect
    data object NavigateToAddressList : CustomFactoryOrderEffect
    data object NavigateToRecharge : CustomFactoryOrderEffect
}
