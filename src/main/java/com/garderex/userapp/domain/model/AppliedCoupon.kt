/*
 * A coupon in use, with its deduction amount and expiry time in milliseconds.
 */
package com.garderex.userapp.domain.model

import com.garderex.userapp.core.money.Money

data class AppliedCoupon(
    val couponId: Long,
    val deduction: Money,
    val expiresAtMs: Long,
)
