/*
 * Four outcomes of paying an order: confirmed success, user cancellation, coded payment failure,
 * or request error.
 */
package com.garderex.userapp.domain.usecase

sealed interface PayOrderResult {

    data class Success(val orderNo: String) : PayOrderResult

    data object Cancelled : PayOrderResult

    data class Failure(
        val code: String,
        val message: String,
    ) : PayOrderResult

    data class Error(val message: String) : PayOrderResult
}
