/*
 * Wraps the coupon HTTP endpoints in one shared Ktor client, where each method builds a single GET
 * or POST on a relative path. Reads then go through unwrapCouponPage or unwrapCouponList, while
 * the receive call only runs checkEnvelope. The methods share no state apart from the client, so
 * they can be called in any order.
 */
package com.garderex.userapp.data.remote.api

import com.garderex.userapp.core.network.ApiBusinessException
import com.garderex.userapp.core.network.ApiEnvelope
import com.garderex.userapp.core.network.SESSION_EXPIRED_CODES
import com.garderex.userapp.core.network.SUCCESS_CODES
import com.garderex.userapp.core.network.SessionExpiredException
import com.garderex.userapp.core.network.SessionExpiredNotifier
import com.garderex.userapp.core.network.appJson
import com.garderex.userapp.core.network.checkEnvelope
import com.garderex.userapp.core.network.sessionExpiredNotifierAttributeKey
import com.garderex.userapp.core.network.skipAuth
import com.garderex.userapp.core.util.toSafeUserMessage
import com.garderex.userapp.data.remote.dto.CouponDto
import com.garderex.userapp.data.remote.dto.CouponListDataDto
import com.garderex.userapp.data.remote.dto.CouponReceiveRequest
import com.garderex.userapp.data.remote.dto.OrderCouponDataDto
import io.ktor.client.HttpClient
import io.ktor.client.request.get
import io.ktor.client.request.parameter
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.statement.HttpResponse
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.contentType
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject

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

/*
 * Turns coupon HTTP responses into DTOs. Both public functions first pass the response through a
 * shared step that reads the body as a JSON envelope: it returns the inner data for success codes,
 * notifies and throws on session-expiry codes, and throws a business exception for any other code.
 * The page function decodes that data as one page object. The list function accepts several data
 * shapes and drops items that fail to decode.
 */

/**
 * If the data does not match the page shape, decoding throws; unlike the list function, it does
 * not fall back to an empty result.
 */
suspend fun HttpResponse.unwrapCouponPage(): CouponListDataDto {
    val data = unwrapCouponData(this)
    // Missing or null data yields an empty page
    if (data == null || data == JsonNull) return CouponListDataDto()
    return appJson.decodeFromJsonElement(CouponListDataDto.serializer(), data)
}

suspend fun HttpResponse.unwrapCouponList(): List<CouponDto> =
    parseCouponListElement(unwrapCouponData(this))

private suspend fun unwrapCouponData(response: HttpResponse): kotlinx.serialization.json.JsonElement? {
    // The notifier is optional: when the request has none, a session-expiry code still throws but
    // no one is notified.
    val notifier: SessionExpiredNotifier? =
        response.call.request.attributes.getOrNull(sessionExpiredNotifierAttributeKey)
    val envelope = appJson.decodeFromString(
        ApiEnvelope.serializer(kotlinx.serialization.json.JsonElement.serializer()),
        response.bodyAsText()
    )
    return when (envelope.code) {
        in SUCCESS_CODES -> envelope.data
        in SESSION_EXPIRED_CODES -> {
            // The notifier is called before the throw, so it runs whether or not the caller
            // catches the exception.
            notifier?.onSessionExpired()
            throw SessionExpiredException(envelope.code, "登录状态已失效，请重新登录")
        }
        else -> throw ApiBusinessException(
            code = envelope.code,
            message = envelope.message.toSafeUserMessage()
        )
    }
}

/**
 * Shapes are tried in this order: a bare array, then an object with a "list" or "coupons" array,
 * then the whole object decoded as OrderCouponDataDto.
 */
private fun parseCouponListElement(data: kotlinx.serialization.json.JsonElement?): List<CouponDto> {
    if (data == null) return emptyList()
    return when (data) {
        is JsonArray -> data.mapNotNull { item ->
            runCatching { appJson.decodeFromJsonElement(CouponDto.serializer(), item) }.getOrNull()
        }
        is JsonObject -> {
            // A key that is present with a JSON null value gives JsonNull, which the elvis keeps,
            // so that case falls to the whole-object decode.
            val arr = data["list"]?.takeUnless { it is JsonArray && it.isEmpty() && data["coupons"] is JsonArray }
                ?: data["coupons"]
            when (arr) {
                is JsonArray -> arr.mapNotNull { item ->
                    runCatching { appJson.decodeFromJsonElement(CouponDto.serializer(), item) }.getOrNull()
                }
                else -> runCatching {
                    val page = appJson.decodeFromJsonElement(OrderCouponDataDto.serializer(), data)
                    // For example, an empty list with two coupons returns the two coupons. Any
                    // decode failure gives an empty list.
                    page.list.ifEmpty { page.coupons }
                }.getOrElse { emptyList() }
            }
        }
        else -> emptyList()
    }
}
