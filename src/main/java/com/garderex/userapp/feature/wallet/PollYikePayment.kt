/*
 * Settles a pickup payment by querying the fulfilment status of the business order. It tries up to
 * three times, 800 ms apart, or only once when the cashier launch failed. Success, FAILED or
 * MANUAL_REVIEW ends polling through completePayment or failPayment.
 */
package com.garderex.userapp.feature.wallet

import com.garderex.userapp.core.network.ApiResult
import com.garderex.userapp.domain.model.PaymentSceneKey
import com.garderex.userapp.domain.model.YikeBusinessOrder
import kotlinx.coroutines.delay

// Polls the business order until fulfilment is decided or the attempts run out.
private suspend fun PickupCheckoutViewModel.pollYikePayment(launchFailed: Boolean, pending: YikeBusinessOrder) {
    val order = pending
    // With launchFailed, the single query only checks whether the payment went through anyway.
    val attempts = if (launchFailed) 1 else 3
    repeat(attempts) { attempt ->
        when (val result = yikePaymentRepository.queryBusinessOrder(
            order.paymentNo,
            PaymentSceneKey.PICKUP,
            order.businessOrderNo,
        )) {
            is ApiResult.Success -> when {
                result.data.isFulfillmentSucceeded ->
                    return completePayment(result.data.businessOrderNo)
                result.data.fulfillmentStatus == "FAILED" ->
                    return failPayment("支付履约失败，请联系客服处理")
                result.data.fulfillmentStatus == "MANUAL_REVIEW" ->
                    return failPayment("支付已确认，提货订单处理中，请联系客服核对")
                else -> Unit
            }
            is ApiResult.Error -> if (attempt == attempts - 1 && !launchFailed) {
                // An error ends a normal poll only on its last attempt, so earlier errors retry
                // and errors after a failed launch are ignored.
                return failPayment(result.message)
            }
            else -> Unit
        }
        // There is no wait after the final attempt, so three attempts wait 1600 ms in total.
        if (attempt + 1 < attempts) delay(800)
    }
    // Reached only when no attempt returned a deciding status.
    if (launchFailed) {
        failPayment("收银台打开失败，支付结果尚未确认")
    } else {
        failPayment("支付结果处理中，请在提货订单中查询")
    }
}
