/*
 * Lock-order lifecycle states; hasActiveOrder treats only LOCKED as active.
 */
package com.garderex.userapp.domain.model

/** 锁价单状态 */
enum class LockOrderStatus {
    LOCKED,
    USED,
    EXPIRED,
    CANCELLED,
    VERIFIED
}
