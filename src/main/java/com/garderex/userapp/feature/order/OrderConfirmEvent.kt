/*
 * Defines every user action and platform callback the order confirmation screen can receive as one
 * sealed set of UiEvent cases, so a handler can match them exhaustively in a when expression.
 */
package com.garderex.userapp.feature.order

import com.garderex.userapp.core.mvi.UiEvent
import com.garderex.userapp.core.platform.AlipayResult
import com.garderex.userapp.core.platform.WeChatPaymentResult
import com.garderex.userapp.domain.model.Address

sealed interface OrderConfirmEvent : UiEvent {
    data object Load : OrderConfirmEvent
    data object RetryShipping : OrderConfirmEvent
    data object RetryCouponLoad : OrderConfirmEvent
    data class AddressSelected(val address: Address) : OrderConfirmEvent
    /**
     * Shipping and express choices arrive as raw Int codes and the pay type as a String, so the
     * handler must interpret them.
     */
    data class SelectShipping(val shippingType: Int) : OrderConfirmEvent
    data class SelectExpress(val expressType: Int) : OrderConfirmEvent
    data class SelectPayType(val payType: String) : OrderConfirmEvent
    data object SelectCoupon : OrderConfirmEvent
    /**
     * couponId is nullable, so a selection may arrive without an id while still carrying a display
     * title.
     */
    data class CouponSelected(
        val couponId: Long?,
        val title: String,
    ) : OrderConfirmEvent
    data object OpenAgreement : OrderConfirmEvent
    data object CloseAgreement : OrderConfirmEvent
    data object ConfirmAgreement : OrderConfirmEvent
    data object CloseSheet : OrderConfirmEvent
    data class MarkChanged(val value: String) : OrderConfirmEvent
    data class Integral(val action: IntegralDeductionAction) : OrderConfirmEvent
    data class ToggleAgreement(val agreed: Boolean) : OrderConfirmEvent
    data object Submit : OrderConfirmEvent
    data class PayPasswordSubmitted(val password: String) : OrderConfirmEvent
    data object GoRecharge : OrderConfirmEvent
    data object DismissInsufficientBalance : OrderConfirmEvent
    /**
     * Both payment-finished events carry the orderNo next to the result, tying each outcome to the
     * order it was started for.
     */
    data class AlipayFinished(val orderNo: String, val result: AlipayResult) : OrderConfirmEvent
    data class YikeCashierLaunchResult(val opened: Boolean) : OrderConfirmEvent
    data class WeChatPaymentFinished(
        val orderNo: String,
        val result: WeChatPaymentResult,
    ) : OrderConfirmEvent
}
