/*
 * Outcome of creating a payment order: pay parameters on success, else a message.
 */
package com.garderex.userapp.feature.payment

sealed class PaymentOrderResult {
    data class Success(val payParams: String) : PaymentOrderResult()
    data class Failed(val message: String) : PaymentOrderResult()
}
