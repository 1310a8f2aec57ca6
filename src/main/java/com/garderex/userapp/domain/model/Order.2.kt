/*
 * Maps each order status to its integer mall type code.
 */
package com.garderex.userapp.domain.model

fun OrderStatus.toMallTypeCode(): Int = when (this) {
    OrderStatus.PENDING_PAYMENT -> 0
    OrderStatus.PENDING_SHIPMENT -> 1
    OrderStatus.SHIPPED -> 2
    OrderStatus.PENDING_REVIEW -> 3
    OrderStatus.COMPLETED -> 4
    // Refunding maps to -3, and 5 is never returned.
    OrderStatus.REFUNDING -> -3
    OrderStatus.CANCELLED -> 6
}
