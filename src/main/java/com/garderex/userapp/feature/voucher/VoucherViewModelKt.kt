/*
 * Helpers for the voucher replenish flow. They define the payment method sets and build
 * always-available method policies. They also poll a Yike business order until its fulfillment
 * settles and map method codes to replenish mode strings.
 */
package com.garderex.userapp.feature.voucher

import com.garderex.userapp.core.network.ApiResult
import com.garderex.userapp.domain.model.PaymentMethodAvailability
import com.garderex.userapp.domain.model.PaymentMethodCode
import com.garderex.userapp.domain.model.PaymentMethodPolicy
import com.garderex.userapp.domain.model.YikeBusinessOrder
import com.garderex.userapp.domain.repository.YikePaymentRepository
import kotlinx.coroutines.delay

internal val REPLENISH_SUPPORTED_METHODS = setOf(
    PaymentMethodCode.BALANCE,
    PaymentMethodCode.ALIPAY_TRANSFER,
    PaymentMethodCode.BANK_TRANSFER,
    PaymentMethodCode.YIKE_ALIPAY,
)

internal val TRANSFER_METHODS = setOf(
    PaymentMethodCode.ALIPAY_TRANSFER,
    PaymentMethodCode.BANK_TRANSFER,
)

internal fun replenishMethod(
    code: PaymentMethodCode,
    displayName: String,
    isDefault: Boolean,
): PaymentMethodPolicy {
    // Only the code, name and default flag vary; availability is always AVAILABLE and the last
    // three fields are null.
    return PaymentMethodPolicy(
        code,
        displayName,
        PaymentMethodAvailability.AVAILABLE,
        true,
        isDefault,
        null,
        null,
        null,
    )
}

/**
 * Ends with exactly one completion or failure call. Fulfillment gives success, a FAILED or
 * MANUAL_REVIEW status gives failure, and running out of attempts gives a fallback message.
 */
internal suspend fun VoucherViewModel.pollYikeOrder(
    launchFailed: Boolean,
    repository: YikePaymentRepository,
    order: YikeBusinessOrder,
) {
    // A failed cashier launch gets a single check; otherwise the order is polled repeatedly.
    val maxAttempts = if (launchFailed) 1 else 8
    // Eight attempts with a 1.5 s wait between them add up to 10.5 s of waiting.
    repeat(maxAttempts) { attempt ->
        when (val result = repository.queryBusinessOrder(
            order.paymentNo,
            order.sceneKey,
            order.businessOrderNo,
        )) {
            is ApiResult.Success -> {
                if (result.data.isFulfillmentSucceeded) {
                    completeOnlineReplenish("补料成功")
                    return
                }
                if (result.data.fulfillmentStatus == "FAILED") {
                    paymentFailed("支付履约失败，请联系客服处理")
                    return
                }
                if (result.data.fulfillmentStatus == "MANUAL_REVIEW") {
                    paymentFailed("支付已确认，补料处理中，请联系客服核对")
                    return
                }
            }
            is ApiResult.Error -> {
                // Errors are ignored until the last attempt; a failed launch falls through to the
                // fallback message instead.
                if (attempt == maxAttempts - 1 && !launchFailed) {
                    paymentFailed(result.message)
                    return
                }
            }
            else -> Unit
        }
        // There is no wait after the last attempt, so a single check returns at once.
        if (attempt + 1 < maxAttempts) delay(1_500)
    }
    paymentFailed(if (launchFailed) "收银台打开失败，支付结果尚未确认，请稍后查询补料订单" else "支付结果处理中，请稍后查看补料订单")
}

internal fun PaymentMethodCode.toReplenishMode(): String? =
    when (this) {
        PaymentMethodCode.BALANCE -> "balance"
        PaymentMethodCode.ALIPAY_TRANSFER,
        PaymentMethodCode.BANK_TRANSFER -> "transfer"
        PaymentMethodCode.YIKE_ALIPAY,
        PaymentMethodCode.YIKE_WECHAT -> "yike"
        else -> null
    }
