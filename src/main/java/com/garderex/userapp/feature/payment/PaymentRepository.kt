/*
 * Suspending operations that create a payment order for a channel and query an order's payment
 * status.
 */
package com.garderex.userapp.feature.payment

interface PaymentRepository {
    suspend fun createPaymentOrder(
        orderId: String,
        amount: Double,
        payMethod: PayMethod,
    ): PaymentOrderResult

    suspend fun queryPaymentStatus(orderId: String): PaymentStatus
}
