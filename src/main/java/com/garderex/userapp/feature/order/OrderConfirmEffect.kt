/*
 * Effects raised by order confirmation, where each case carries only the data needed to show a
 * message, open a screen or start a payment flow.
 */
package com.garderex.userapp.feature.order

import com.garderex.userapp.core.mvi.UiEffect
import com.garderex.userapp.domain.model.CheckoutLiveSource
import com.garderex.userapp.domain.model.WeChatPayRequest
import com.garderex.userapp.domain.model.YikePaymentMethod

sealed interface OrderConfirmEffect : UiEffect {
    data class OrderCreated(
        val orderNo: String,
        val liveRoomId: Long = 0L,
        val liveSessionId: Long = 0L,
        val liveSources: List<CheckoutLiveSource> = emptyList(),
    ) : OrderConfirmEffect
    data class ShowToast(val message: String) : OrderConfirmEffect
    data class OpenOrderDetail(
        val orderNo: String,
        val isBeiMallOrder: Boolean,
        val message: String = "",
    ) : OrderConfirmEffect
    data class LaunchAlipay(val orderInfo: String, val orderNo: String) : OrderConfirmEffect
    data class LaunchYikeCashier(
        val method: YikePaymentMethod,
        val paymentNo: String,
        val checkoutToken: String,
    ) : OrderConfirmEffect
    data class LaunchWeChatPay(val request: WeChatPayRequest, val orderNo: String) : OrderConfirmEffect
    data object NavigateRecharge : OrderConfirmEffect
}
