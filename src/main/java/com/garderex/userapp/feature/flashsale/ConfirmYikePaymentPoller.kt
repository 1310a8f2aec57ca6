/*
 * Polls the seckill business order for its fulfillment status, finishing the paid flow on success
 * and reporting failed, manual-review or still-unsettled outcomes through yikeFailed.
 */
package com.garderex.userapp.feature.flashsale

import com.garderex.userapp.core.network.ApiResult
import com.garderex.userapp.domain.model.PaymentSceneKey
import com.garderex.userapp.domain.model.YikeBusinessOrder

import kotlinx.coroutines.delay

internal suspend fun FlashSaleConfirmViewModel.confirmYikePaymentPolling(
    launchFailed: Boolean,
    order: YikeBusinessOrder
) {
    val attempts = if (launchFailed) 1 else 8
    repeat(attempts) { index ->
        val queryResult = yikePaymentRepository.queryBusinessOrder(
            paymentNo = order.paymentNo,
            paySceneKey = PaymentSceneKey.SECKILL,
            businessOrderNo = order.businessOrderNo
        )
        if (queryResult is ApiResult.Success) {
            if (queryResult.data.isFulfillmentSucceeded()) {
                finishPaidFlow()
                return
            }
            if (queryResult.data.fulfillmentStatus == "FAILED") {
                yikeFailed("支付履约失败，请联系客服处理")
                return
            }
            if (queryResult.data.fulfillmentStatus == "MANUAL_REVIEW") {
                yikeFailed("支付已确认，秒杀订单处理中，请联系客服核对")
                return
            }
        } else if (queryResult is ApiResult.Error && index == attempts - 1 && !launchFailed) {
            yikeFailed(queryResult.message)
            return
        }
        // No delay follows the last attempt, so eight attempts wait 7 × 1.5 s = 10.5 s in total,
        // plus query time.
        if (index + 1 < attempts) delay(1_500)
    }
    yikeFailed(if (launchFailed) "收银台打开失败，支付结果尚未确认，请稍后查询秒杀订单" else "支付结果处理中，请稍后查看秒杀订单")
}
