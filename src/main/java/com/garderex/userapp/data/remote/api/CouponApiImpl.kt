/*
 * Wraps the coupon HTTP endpoints in one shared Ktor client, where each method builds a single GET
 * or POST on a relative path. Reads then go through unwrapCouponPage or unwrapCouponList, while
 * the receive call only runs checkEnvelope. The methods share no state apart from the client, so
 * they can be called in any order.
 */
package com.garderex.userapp.data.remote.api

import com.garderex.userapp.core.network.checkEnvelope
import com.garderex.userapp.core.network.skipAuth
import com.garderex.userapp.data.remote.dto.CouponDto
import com.garderex.userapp.data.remote.dto.CouponListDataDto
import com.garderex.userapp.data.remote.dto.CouponReceiveRequest
import io.ktor.client.HttpClient
import io.ktor.client.request.get
import io.ktor.client.request.parameter
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.http.ContentType
import io.ktor.http.contentType

class CouponApiImpl(private val client: HttpClient) : CouponApi {

    // Public coupon listing, requested without authentication.
    override suspend fun getAvailableCoupons(page: Int, limit: Int): CouponListDataDto =
        client.get("coupons") {
            skipAuth()
            parameter("page", page)
            parameter("limit", limit)
        }.unwrapCouponPage()

    /**
     * Unlike getAvailableCoupons, skipAuth is not called here, and type is sent unchanged as a
     * query value.
     */
    override suspend fun getUserCoupons(type: String, page: Int, limit: Int): CouponListDataDto =
        client.get("coupon/list") {
            parameter("type", type)
            parameter("page", page)
            parameter("limit", limit)
        }.unwrapCouponPage()

    override suspend fun getUserAvailableCoupons(scenePositionId: Int?): List<CouponDto> =
        client.get("coupons/usable/byScene") {
            // A null scenePositionId leaves out the parameter entirely rather than sending it
            // empty.
            if (scenePositionId != null) parameter("scenePositionId", scenePositionId)
        }.unwrapCouponList()

    override suspend fun receiveCoupon(couponId: Long) {
        client.post("coupon/receive") {
            // The JSON content type is set so setBody can serialize CouponReceiveRequest.
            contentType(ContentType.Application.Json)
            setBody(CouponReceiveRequest(couponId))
        }.checkEnvelope()
    }

    /**
     * preOrderNo goes into the path as-is, so "A1" requests "coupons/order/A1".
     */
    override suspend fun getOrderCoupons(preOrderNo: String): List<CouponDto> =
        client.get("coupons/order/$preOrderNo").unwrapCouponList()
}
