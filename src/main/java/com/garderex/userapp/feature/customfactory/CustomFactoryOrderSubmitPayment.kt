/*
 * Submits the custom factory order confirmation and sends the result down the matching payment
 * path: balance, Yike cashier or direct Alipay. The request is built from the given state. A
 * missing order or address, server errors and network errors all end in paymentFailed with a
 * message.
 */
package com.garderex.userapp.feature.customfactory

import com.garderex.userapp.core.network.ApiResult
import com.garderex.userapp.domain.model.toYikePaymentMethodOrNull

internal suspend fun CustomFactoryOrderViewModel.submitPaymentRequest(state: CustomFactoryOrderState) {
    val request = buildCustomFactoryConfirmRequest(state) ?: run {
        paymentFailed("订单信息不完整")
        return
    }
    when (val res = repository.confirmOrder(request)) {
        is ApiResult.Success -> {
            // Looked up before the branches. A non-null result sends the order to the Yike cashier
            // unless the pay type is "yue", which is checked first.
            val paymentMethod = state.selectedPayType.toYikePaymentMethodOrNull()
            when {
                // Balance payment needs no further step here: submitting stops and success is
                // signalled at once.
                state.selectedPayType == "yue" -> {
                    updateState { it.copy(paying = false) }
                    sendEffect(CustomFactoryOrderEffect.PaymentSucceeded)
                }
                paymentMethod != null -> startYikePayment(
                    res.data.orderNo,
                    paymentMethod,
                )
                // The direct Alipay path can only launch with a non-blank request string from the
                // server.
                res.data.alipayRequest.isBlank() -> {
                    paymentFailed("支付参数缺失")
                }
                else -> {
                    // Records the order number and falls back to "alipay" when the server returns
                    // a blank payType.
                    updateState {
                        it.copy(
                            pendingPaymentOrderNo = res.data.orderNo,
                            pendingPaymentType = res.data.payType.ifBlank { "alipay" },
                        )
                    }
                    sendEffect(
                        CustomFactoryOrderEffect.LaunchAlipay(res.data.alipayRequest)
                    )
                }
            }
        }
        is ApiResult.Error -> paymentFailed(res.message)
        is ApiResult.NetworkError -> paymentFailed("生成支付订单失败，请检查网络")
        else -> paymentFailed("生成支付订单失败，请稍后重试")
    }
}
