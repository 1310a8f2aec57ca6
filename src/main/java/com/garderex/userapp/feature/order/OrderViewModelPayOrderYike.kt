/*
 * Starts an online payment for a mall order through the repository and routes the outcome. An
 * order already fulfilled reports success and is refreshed. Otherwise the business order is stored
 * in state and the cashier is launched with its payment number and checkout token. Any other
 * result becomes a failure message.
 */
package com.garderex.userapp.feature.order

import com.garderex.userapp.core.network.ApiResult
import com.garderex.userapp.domain.model.PaymentSceneKey
import com.garderex.userapp.domain.model.YikePaymentMethod
import com.garderex.userapp.domain.repository.YikePaymentRepository

internal suspend fun OrderViewModel.payOrderYikeRequest(
    repository: YikePaymentRepository,
    orderNo: String,
    method: YikePaymentMethod
) {
    val result = repository.createBusinessOrder(
        scene = PaymentSceneKey.MALL,
        businessNo = orderNo,
        method = method
    )
    if (result is ApiResult.Success) {
        // When fulfillment has already succeeded no cashier is needed, so success is emitted
        // before the paid order is reloaded.
        if (result.data.isFulfillmentSucceeded) {
            updateState { copy(paying = false) }
            sendEffect(OrderEffect.PaymentSuccess(orderNo))
            refreshPaidOrder(orderNo)
        } else {
            // 尚未履约：保存业务单并交由收银台继续支付
            updateState {
                // Keeps result.data so later steps can refer to this business order; paying is
                // cleared on both branches.
                copy(
                    paying = false,
                    payOrderYikePayment = result.data,
                    passwordVisible = true,
                    confirmingYikePayment = false
                )
            }
            sendEffect(
                OrderEffect.LaunchYikeCashier(
                    method = method,
                    paymentNo = result.data.paymentNo,
                    checkoutToken = result.data.checkoutToken
                )
            )
        }
    } else {
        // Every non-Success result ends here, not only Error.
        paymentFailed(result.paymentMessage("在线支付发起失败"))
    }
}
