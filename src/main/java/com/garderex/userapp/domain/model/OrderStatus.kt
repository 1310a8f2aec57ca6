/*
 * Lifecycle states of an order; toMallTypeCode maps each to an integer.
 */
package com.garderex.userapp.domain.model

enum class OrderStatus {
    PENDING_PAYMENT,
    PENDING_SHIPMENT,
    SHIPPED,
    PENDING_REVIEW,
    COMPLETED,
    CANCELLED,
    REFUNDING,
}
