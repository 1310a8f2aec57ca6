/*
 * Two-state outcome of checking a recycle payout credited to balance.
 */
package com.garderex.userapp.domain.model

/** 回收入账核对状态。 */
enum class ReconcileStatus {
    VERIFIED,
    FAILED,
}
