/*
 * Polls the SVIP recharge business order until fulfillment succeeds, fails or goes to manual
 * review, then reports that outcome to the view model and returns. Any other status, or a
 * non-final error, leads to another query after a pause. Running out of attempts ends with a
 * "still processing" error.
 */
package com.garderex.userapp.feature.membership

import com.garderex.userapp.core.network.ApiResult
import com.garderex.userapp.domain.model.PaymentSceneKey
import com.garderex.userapp.domain.model.YikeBusinessOrder
import com.garderex.userapp.domain.repository.YikePaymentRepository
import kotlinx.coroutines.delay

/**
 * 主动轮询易客后端支付履约状态。
 */
internal suspend fun confirmYikePaymentAttempts(
    launchFailed: Boolean,
    model: MembershipViewModel,
    repository: YikePaymentRepository,
    order: YikeBusinessOrder,
) {
    // After a failed launch only one query runs; otherwise 8 queries with 7 pauses of 1.5 s give
    // about 10.5 s of waiting.
    val maxAttempts = if (launchFailed) 1 else 8
    repeat(maxAttempts) { index ->
        val result = repository.queryBusinessOrder(
            order.paymentNo,
            PaymentSceneKey.SVIP_RECHARGE,
            order.businessOrderNo,
        )
        when (result) {
            is ApiResult.Success -> {
                val snapshot = result.data
                when {
                    snapshot.isFulfillmentSucceeded -> {
                        model.completeYikePayment()
                        return
                    }

                    snapshot.fulfillmentStatus == "FAILED" -> {
                        model.finishPaymentWithError("支付履约失败，请联系客服处理")
                        return
                    }

                    snapshot.fulfillmentStatus == "MANUAL_REVIEW" -> {
                        model.finishPaymentWithError("支付已确认，会员开通处理中，请联系客服核对")
                        return
                    }
                }
            }

            is ApiResult.Error -> {
                // Errors are tolerated until the last attempt; when launchFailed is true the error
                // message is never shown, and the generic message below is used instead.
                if (index == maxAttempts - 1 && !launchFailed) {
                    model.finishPaymentWithError(result.message)
                    return
                }
            }

            else -> Unit
        }

        // There is no pause after the last attempt, so the final message appears at once.
        if (index + 1 < maxAttempts) {
            delay(1_500L)
        }
    }

    model.finishPaymentWithError(
        if (launchFailed) {
            "收银台打开失败，支付结果尚未确认，请稍后刷新会员状态"
        } else {
            "支付结果处理中，请稍后刷新会员状态"
        },
    )
}
