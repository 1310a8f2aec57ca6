/*
 * Serializable request body holding only the Long id of one coupon.
 */
package com.garderex.userapp.data.remote.dto

import kotlinx.serialization.Serializable

@Serializable
data class CouponReceiveRequest(
    val couponId: Long,
)
