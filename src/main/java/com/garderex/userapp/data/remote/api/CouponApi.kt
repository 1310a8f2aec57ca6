/*
 * Suspend contract for coupon calls: paged user and claimable listings return CouponListDataDto,
 * while order and scene lookups return plain lists.
 */
package com.garderex.userapp.data.remote.api

import com.garderex.userapp.data.remote.dto.CouponDto
import com.garderex.userapp.data.remote.dto.CouponListDataDto

interface CouponApi {
    suspend fun getUserCoupons(type: String, page: Int, limit: Int): CouponListDataDto
    suspend fun getAvailableCoupons(page: Int, limit: Int): CouponListDataDto
    suspend fun receiveCoupon(couponId: Long)
    suspend fun getOrderCoupons(preOrderNo: String): List<CouponDto>
    /**
     * scenePositionId defaults to null when omitted.
     */
    suspend fun getUserAvailableCoupons(scenePositionId: Int? = null): List<CouponDto>
}
