/*
 * Holds one coupon's terms: its kind, money amounts, minimum spend, validity window as millisecond
 * timestamps, and current status.
 */
package com.garderex.userapp.domain.model

import com.garderex.userapp.core.money.Money

/**
 * A null maxDeduction leaves the deduction uncapped in calcCouponDeduction.
 */
data class Coupon(
    val id: Long,
    val name: String,
    val type: CouponType,
    val amount: Money,
    val discountBps: Long?,
    val maxDeduction: Money?,
    val minSpend: Money,
    val validFromMs: Long,
    val validToMs: Long,
    val status: CouponStatus,
    val useType: Int = 0,
    /** Empty when no label is provided. */
    val validityLabel: String = "",
)
