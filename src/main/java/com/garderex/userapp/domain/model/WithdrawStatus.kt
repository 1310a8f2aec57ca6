/*
 * Lists the states a withdrawal order can be in.
 */
package com.garderex.userapp.domain.model

enum class WithdrawStatus {
    SUBMITTED,
    PROCESSING,
    SHIPPED,
    READY_FOR_PICKUP,
    COMPLETED,
    CANCELLED;
}
