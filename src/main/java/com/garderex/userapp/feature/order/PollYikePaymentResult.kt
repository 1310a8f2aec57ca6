/*
 * Polls the Yike business order after the cashier step, writing each fetched order into state and
 * ending in one completion or failure call. Fulfillment success completes the payment, while
 * FAILED and MANUAL_REVIEW statuses, a final query error, or running out of attempts all call
 * failYikePayment with a message.
 */
package com.garderex.userapp.feature.order

import com.garderex.userapp.core.network.ApiResult
import com.garderex.userapp.domain.model.PaymentSceneKey
import com.garderex.userapp.domain.model.YikeBusinessOrder
import kotlinx.coroutines.delay

private suspend fun OrderConfirmViewModel.pollYikePaymentResult(launchFailed: Boolean, pending: YikeBusinessOrder) {
    // A failed cashier launch gets a single check; otherwise poll up to 8 times.
    val maxAttempts = if (launchFailed) 1 else 8
    repeat(maxAttempts) { attempt ->
        when (val queryResult = yikePaymentRepository.queryBusinessOrder(
            pending.paymentNo,
            PaymentSceneKey.MALL,
            pending.businessOrderNo
        )) {
            is ApiResult.Success -> {
                val business = queryResult.data
                updateState { it.copy(yikeBusinessOrder = business) }
                if (business.isFulfillmentSucceeded()) {
                    completeYikePayment(business.businessOrderNo)
                    // Because repeat is inline, this return leaves the whole function, so the
                    // fallback failure below never runs.
                    return
                }
                when (business.fulfillmentStatus) {
                    "FAILED" -> {
                        clearPendingLiveMallPayment(business.businessOrderNo)
                        failYikePayment("支付履约失败，请联系客服处理")
                        return
                    }
                    "MANUAL_REVIEW" -> {
                        pendingLiveMallPaymentStore?.markYikeManualReview(currentUserId, business.businessOrderNo)
                        failYikePayment("支付已确认，订单处理中，请联系客服核对")
                        return
                    }
                    else -> Unit
                }
            }
            is ApiResult.Error -> if (attempt == maxAttempts - 1 && !launchFailed) {
                failYikePayment(queryResult.message)
                return
            }
            else -> Unit
        }
        // There is no wait after the final attempt, so eight attempts wait 7 × 1.5 s = 10.5 s plus
        // query time.
        if (attempt + 1 < maxAttempts) delay(1500L)
    }
    failYikePayment(
        if (launchFailed) {
            "收银台打开失败，支付结果尚未确认，请稍后查询订单"
        } else {
            "支付结果处理中，请在订单列表中查询"
        }
    )
}
