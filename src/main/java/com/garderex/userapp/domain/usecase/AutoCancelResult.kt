/*
 * Models the three possible outcomes of one automatic cancel attempt as a sealed type, so callers
 * can handle every case with an exhaustive when.
 */
package com.garderex.userapp.domain.usecase

import com.garderex.userapp.domain.model.AppliedCoupon

/**
 * 单次自动取消的结果。
 *
 * - [Cancelled]：订单已被取消；[restoredCoupon] 是恢复的优惠券（可能为空）。
 * - [WithinDeadline]：截止时间未到，订单暂不取消。
 * - [Failure]：调用失败，[Failure.message] 为错误信息。
 */
sealed interface AutoCancelResult {
    data class Cancelled(val orderNo: String, val restoredCoupon: AppliedCoupon?) : AutoCancelResult
    /**
     * Carries no data, so every deadline-not-reached result is the same single instance.
     */
    data object WithinDeadline : AutoCancelResult
    data class Failure(val message: String) : AutoCancelResult
}
