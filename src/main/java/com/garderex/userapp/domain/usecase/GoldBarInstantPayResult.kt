/*
 * Lists the outcomes of a gold-bar instant payment, so callers handle each one: confirmed success,
 * channel failure, request error, unconfirmed timeout or cancellation.
 */
package com.garderex.userapp.domain.usecase

/**
 * 金条即付执行结果。
 */
sealed interface GoldBarInstantPayResult {
    data class Success(val orderNo: String) : GoldBarInstantPayResult
    data class Failure(val code: String, val message: String) : GoldBarInstantPayResult
    data class Error(val message: String) : GoldBarInstantPayResult
    data object Timeout : GoldBarInstantPayResult
    data object Cancelled : GoldBarInstantPayResult
}
