/*
 * Holds two coupon lists; each falls back to empty when its key is missing.
 */
package com.garderex.userapp.data.remote.dto

import kotlinx.serialization.Serializable

@Serializable
data class OrderCouponDataDto(
    val coupons: List<CouponDto> = emptyList(),
    val list: List<CouponDto> = emptyList()
)
