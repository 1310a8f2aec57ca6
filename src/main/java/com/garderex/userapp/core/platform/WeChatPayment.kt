/*
 * Rejects incomplete requests, then waits up to two minutes for WeChatAuth.pay; a timeout gives
 * ResultUnknown rather than a failure.
 */
package com.garderex.userapp.core.platform

import com.garderex.userapp.domain.model.WeChatPayRequest
import kotlinx.coroutines.withTimeoutOrNull

object WeChatPayment {
    suspend fun pay(request: WeChatPayRequest): WeChatPaymentResult {
        if (!request.isComplete()) {
            return WeChatPaymentResult.Failure("invalid_request", "微信支付参数不完整")
        }
        return withTimeoutOrNull(120_000L) {
            WeChatAuth.pay(request)
        } ?: weChatPaymentTimeoutResult()
    }
}
