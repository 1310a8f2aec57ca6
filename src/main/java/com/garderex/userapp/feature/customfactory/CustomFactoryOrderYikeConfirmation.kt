/*
 * Confirms a Yike payment by querying the business order again and again, ending either in
 * completion or in a failure message.
 */
package com.garderex.userapp.feature.customfactory

import com.garderex.userapp.core.network.ApiResult
import com.garderex.userapp.domain.model.PaymentSceneKey
import com.garderex.userapp.domain.model.YikeBusinessOrder

import kotlinx.coroutines.delay

// Polls the business order until fulfillment settles or the attempts run out.
internal suspend fun CustomFactoryOrderViewModel.awaitYikePaymentConfirmation(
    launchFailed: Boolean,
    pending: YikeBusinessOrder,
) {
    // A failed cashier launch gets one check with no wait. Otherwise there are up to 8 queries
    // 1500 ms apart, which is 7 waits or 10.5 s in all.
    val maxAttempts = if (launchFailed) 1 else 8
    repeat(maxAttempts) { attempt ->
        when (val result = yikePaymentRepository.queryBusinessOrder(
            pending.paymentNo,
            PaymentSceneKey.CUSTOM,
            pending.businessOrderNo,
        )) {
            is ApiResult.Success -> {
                // Any other fulfillment status falls through and is queried again on the next
                // attempt.
                when {
                    result.data.isFulfillmentSucceeded -> {
                        completeYikePayment()
                        return
                    }
                    result.data.fulfillmentStatus == "FAILED" -> {
                        paymentFailed("支付履约失败，请联系客服处理")
                        return
                    }
                    result.data.fulfillmentStatus == "MANUAL_REVIEW" -> {
                        paymentFailed("支付已确认，定制订单处理中，请联系客服核对")
                        return
                    }
                }
            }
            is ApiResult.Error -> {
                // Errors are retried without notice. Only the last error of a normal launch shows
                // its own message; a failed launch gets the fixed message at the end.
                if (attempt == maxAttempts - 1 && !launchFailed) {
                    paymentFailed(result.message); return
                }
            }
            else -> Unit
        }
        // There is no wait after the last attempt.
        if (attempt + 1 < maxAttempts) delay(1500)
    }
    // Reached only when no attempt gave a settled status or a reported error.
    paymentFailed(if (launchFailed) "收银台打开失败，支付结果尚未确认，请稍后查询定制订单" else "支付结果处理中，请稍后查看定制订单")
}
