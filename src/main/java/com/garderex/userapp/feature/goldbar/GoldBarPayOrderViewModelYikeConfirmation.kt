/*
 * Polls the Yike business order until fulfillment settles or attempts run out. Success completes
 * the gold bar payment, and every other end reports a failure message. Each pass queries the
 * repository, returns on a settled status and otherwise waits 1.5 seconds before retrying.
 */
package com.garderex.userapp.feature.goldbar

import com.garderex.userapp.core.network.ApiResult
import com.garderex.userapp.domain.model.YikeBusinessOrder
import kotlinx.coroutines.delay

internal suspend fun GoldBarPayOrderViewModel.confirmYikePaymentUntilSettled(
    launchFailed: Boolean,
    order: YikeBusinessOrder,
) {
    // A failed launch gets a single query. A normal return gets 8 queries with 7 gaps of 1.5 s,
    // about 10.5 s of waiting.
    val maxAttempts = if (launchFailed) {
        1
    } else {
        8
    }
    for (attempt in 0 until maxAttempts) {
        val queryResult = yikePaymentRepository.queryBusinessOrder(
            paymentNo = order.paymentNo,
            expectedSceneKey = order.sceneKey,
            expectedBusinessOrderNo = order.businessOrderNo,
        )
        if (queryResult is ApiResult.Success) {
            val business = queryResult.data
            // Any other fulfillment status keeps polling.
            when {
                business.isFulfillmentSucceeded -> {
                    completeYikePayment(
                        businessOrderNo = order.businessOrderNo,
                        method = order.paymentMethod,
                    )
                    return
                }
                business.fulfillmentStatus == "FAILED" -> {
                    yikeFailed("支付履约失败，请联系客服处理")
                    return
                }
                business.fulfillmentStatus == "MANUAL_REVIEW" -> {
                    yikeFailed("支付已确认，金条订单处理中，请联系客服核对")
                    return
                }
            }
        } else if (queryResult is ApiResult.Error && attempt == maxAttempts - 1 && !launchFailed) {
            yikeFailed(queryResult.message)
            return
        }
        if (attempt + 1 < maxAttempts) {
            delay(1_500)
        }
    }
    yikeFailed(
        if (launchFailed) {
            "收银台打开失败，支付结果尚未确认，请稍后查询金条订单"
        } else {
            "支付结果处理中，请稍后查看金条订单"
        },
    )
}
