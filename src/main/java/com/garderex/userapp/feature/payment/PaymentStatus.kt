/*
 * Payment states returned by PaymentRepository.queryPaymentStatus for a given order.
 */
package com.garderex.userapp.feature.payment

enum class PaymentStatus {
    PENDING,
    SUCCESS,
    FAILED,
    CANCELLED,
    REFUNDED,
}
