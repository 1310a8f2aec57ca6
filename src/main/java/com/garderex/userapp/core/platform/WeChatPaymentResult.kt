/*
 * Closed set of payment outcomes; ResultUnknown is what a timed-out payment yields.
 */
package com.garderex.userapp.core.platform

sealed interface WeChatPaymentResult {
    data object Success : WeChatPaymentResult
    data object Cancelled : WeChatPaymentResult
    data object ResultUnknown : WeChatPaymentResult
    data class Failure(val code: String, val message: String) : WeChatPaymentResult
}
