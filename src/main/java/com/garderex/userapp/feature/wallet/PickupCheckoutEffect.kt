/*
 * Defines the pickup checkout UiEffect cases: a text message, a balance-insufficient signal, two
 * payment launches and a completion that carries the order number.
 */
package com.garderex.userapp.feature.wallet

import com.garderex.userapp.core.mvi.UiEffect
import com.garderex.userapp.domain.model.YikePaymentMethod

sealed interface PickupCheckoutEffect : UiEffect {
    data class Message(val value: String) : PickupCheckoutEffect

    data object BalanceInsufficient : PickupCheckoutEffect

    /**
     * Carries the chosen payment method together with the payment number and checkout token that
     * the cashier launch needs.
     */
    data class LaunchYikeCashier(
        val method: YikePaymentMethod,
        val paymentNo: String,
        val checkoutToken: String,
    ) : PickupCheckoutEffect

    data class LaunchAlipay(val orderInfo: String, val orderNo: String) : PickupCheckoutEffect

    data class PaymentCompleted(val orderNo: String) : PickupCheckoutEffect
}
