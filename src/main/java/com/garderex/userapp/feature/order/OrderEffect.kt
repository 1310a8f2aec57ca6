/*
 * One-shot UiEffect events for the order feature: payment, refund and receipt outcomes, error
 * text, and a request to launch the cashier.
 */
package com.garderex.userapp.feature.order

import com.garderex.userapp.core.mvi.UiEffect
import com.garderex.userapp.domain.model.YikePaymentMethod

sealed interface OrderEffect : UiEffect {
    data class PaymentSuccess(val orderNo: String) : OrderEffect
    data class PaymentCancelled(val orderNo: String) : OrderEffect
    data class RefundSuccess(val orderId: String) : OrderEffect
    data class ReceiptConfirmed(val orderNo: String) : OrderEffect
    data class ShowError(val message: String) : OrderEffect
    /**
     * Carries the chosen method plus the payment number and checkout token that the cashier needs.
     */
    data class LaunchYikeCashier(
        val method: YikePaymentMethod,
        val paymentNo: String,
        val checkoutToken: String,
    ) : OrderEffect
}
