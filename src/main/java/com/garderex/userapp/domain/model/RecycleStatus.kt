/*
 * Possible states of a recycle order, held in RecycleOrder.status.
 */
package com.garderex.userapp.domain.model

enum class RecycleStatus {
    CANCELLED,
    PENDING_SHIP,
    WAITING_RECEIVE,
    WAITING_TEST,
    CONFIRM_REPORT,
    CONFIRM_PRICE,
    PAYING,
    COMPLETED,
    CLOSED_POSITION,
    IN_DETECTION,
    UNKNOWN,
}
