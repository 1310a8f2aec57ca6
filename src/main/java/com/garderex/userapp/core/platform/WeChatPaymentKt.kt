/*
 * Maps a numeric error code and message to a payment result: 0 succeeds, -2 cancels, and any other
 * code fails with a sanitized message. It also matches callback tokens, and a blank expected token
 * never matches.
 */
@file:JvmName("WeChatPaymentKt")

package com.garderex.userapp.core.platform

import com.garderex.userapp.core.util.toSafeUserMessage

fun mapWeChatPaymentResult(errorCode: Int, errorMessage: String): WeChatPaymentResult = when (errorCode) {
    0 -> WeChatPaymentResult.Success
    -2 -> WeChatPaymentResult.Cancelled
    else -> WeChatPaymentResult.Failure(errorCode.toString(), errorMessage.toSafeUserMessage("微信支付失败"))
}

fun weChatPaymentTimeoutResult(): WeChatPaymentResult = WeChatPaymentResult.ResultUnknown

fun matchesWeChatPaymentRequest(expectedToken: String, callbackToken: String): Boolean =
    expectedToken.isNotBlank() && callbackToken == expectedToken
