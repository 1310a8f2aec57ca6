/*
 * Pure coupon rules over fen amounts: deduction size, usability at a given time, and restore on
 * cancel.
 */
package com.garderex.userapp.domain.model

import com.garderex.userapp.core.money.Money

fun calcCouponDeduction(coupon: Coupon, orderAmount: Money): Money {
    // Below the minimum spend the result is zero, not an error.
    if (orderAmount.fen < coupon.minSpend.fen) return Money.ofFen(0L)
    // For example, discountBps 8000 on a 10000-fen order deducts 2000 fen; the division truncates.
    var deduction: Long = when (coupon.type) {
        CouponType.CASH -> coupon.amount.fen
        // discountBps is the payable share in basis points; a missing value means no discount
        CouponType.DISCOUNT -> (10000L - (coupon.discountBps ?: 10000L)) * orderAmount.fen / 10000L
        CouponType.FREE_SHIPPING -> coupon.amount.fen
    }
    val maxDeduction = coupon.maxDeduction
    if (maxDeduction != null && deduction > maxDeduction.fen) {
        deduction = maxDeduction.fen
    }
    // The cap applies first, then the clamp keeps the result between zero and the order total.
    return Money.ofFen(deduction.coerceIn(0L, orderAmount.fen))
}

fun isCouponApplicable(coupon: Coupon, orderAmount: Money, nowMs: Long): Boolean {
    if (coupon.status != CouponStatus.AVAILABLE) return false
    // Both ends of the window are inclusive.
    if (nowMs !in coupon.validFromMs..coupon.validToMs) return false
    if (orderAmount.fen < coupon.minSpend.fen) return false
    return true
}

/**
 * Returns true when the coupon is cancelled at or before its validToMs instant.
 */
fun shouldRestoreCoupon(coupon: Coupon, cancelTimeMs: Long): Boolean = cancelTimeMs <= coupon.validToMs
