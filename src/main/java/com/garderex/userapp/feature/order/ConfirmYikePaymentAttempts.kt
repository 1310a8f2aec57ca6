/*
 * Polls the mall business order after the Yike cashier and reports success or failure from its
 * fulfillment status.
 */
package com.garderex.userapp.feature.order

import com.garderex.userapp.core.network.ApiResult
import com.garderex.userapp.domain.model.PaymentSceneKey
import com.garderex.userapp.domain.model.YikeBusinessOrder
import com.garderex.userapp.domain.repository.YikePaymentRepository
import kotlinx.coroutines.delay

private suspend fun OrderViewModel.confirmYikePaymentAttempts(launchFailed: Boolean, repository: YikePaymentRepository, pending: YikeBusinessOrder) {
    // A failed cashier launch is checked once; otherwise the order is polled up to three times.
    val attempts = if (launchFailed) 1 else 3
    // A success, FAILED or MANUAL_REVIEW result ends the loop at once. Any other status, or an
    // error before the last polled attempt, moves on to the next attempt.
    repeat(attempts) { index ->
        when (val result = repository.queryBusinessOrder(pending.paymentNo, PaymentSceneKey.MALL, pending.businessOrderNo)) {
            is ApiResult.Success -> when {
                result.data.isFulfillmentSucceeded -> {
                    // Both cashier flags and the hint are cleared before success is reported and
                    // the paid order is refreshed.
                    updateState { it.copy(awaitingYikeCashierReturn = false, yikeCashierWentBackground = false, yikePaymentHint = null) }
                    sendEffect(OrderEffect.PaymentSuccess(result.data.businessOrderNo))
                    refreshPaidOrder(result.data.businessOrderNo)
                    return
                }
                result.data.fulfillmentStatus == "FAILED" -> { paymentFailed("支付履约失败，请联系客服处理"); return }
                result.data.fulfillmentStatus == "MANUAL_REVIEW" -> { paymentFailed("支付已确认，订单处理中，请联系客服核对"); return }
            }
            is ApiResult.Error -> if (index == attempts - 1 && !launchFailed) { paymentFailed(result.message); return }
            else -> Unit
        }
        // Waits 800 ms only between attempts, so three polls add 1.6 s of delay and a single check
        // adds none.
        if (index + 1 < attempts) delay(800)
    }
    // Reached when no attempt settled the order, including an error on a failed-launch check.
    paymentFailed(if (launchFailed) "收银台打开失败，支付结果尚未确认" else "支付结果处理中，请在订单列表中查询")
}
