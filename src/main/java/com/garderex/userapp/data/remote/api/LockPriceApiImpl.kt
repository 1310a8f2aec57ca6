/*
 * Implements LockPriceApi by sending each order request through the injected Ktor HttpClient and
 * converting the JSON reply into a DTO or an exception. Every method follows the same path: build
 * the request, read the session-expired notifier from the request attributes, decode the body text
 * as an ApiEnvelope around the expected DTO, then branch on envelope.code. A success code returns
 * the data. A session-expired code calls the notifier and then throws SessionExpiredException. Any
 * other code throws ApiBusinessException carrying the server message after toSafeUserMessage. No
 * state is kept between calls besides the shared client.
 */
package com.garderex.userapp.data.remote.api

import com.garderex.userapp.core.network.ApiBusinessException
import com.garderex.userapp.core.network.ApiEnvelope
import com.garderex.userapp.core.network.SESSION_EXPIRED_CODES
import com.garderex.userapp.core.network.SUCCESS_CODES
import com.garderex.userapp.core.network.SessionExpiredException
import com.garderex.userapp.core.network.appJson
import com.garderex.userapp.core.network.sessionExpiredNotifierAttributeKey
import com.garderex.userapp.core.util.toSafeUserMessage
import com.garderex.userapp.data.remote.dto.GoldBarOrderCreateRequest
import com.garderex.userapp.data.remote.dto.GoldBarOrderDto
import com.garderex.userapp.data.remote.dto.GoldBarOrderListDto
import com.garderex.userapp.data.remote.dto.LockPriceCreateRequest
import com.garderex.userapp.data.remote.dto.LockPriceOrderDto
import com.garderex.userapp.data.remote.dto.LockPriceOrderListDto
import io.ktor.client.HttpClient
import io.ktor.client.request.get
import io.ktor.client.request.parameter
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.contentType

/**
 * Stateless apart from client, so one instance can serve concurrent calls as far as the client
 * allows; the paths are relative.
 */
class LockPriceApiImpl(
    private val client: HttpClient
) : LockPriceApi {

    /**
     * Posts the request as a JSON body and returns the created lock order, or throws as described
     * for the envelope codes.
     */
    override suspend fun createLockOrder(request: LockPriceCreateRequest): LockPriceOrderDto {
        val response = client.post("user/recharge/alipay-transfer-gold/lock-price/v2") {
            contentType(ContentType.Application.Json)
            setBody(request)
        }
        // The notifier may be absent from the attributes; getOrNull returns null then, and the
        // session-expired branch only throws, with no callback.
        val notifier = response.call.request.attributes.getOrNull(sessionExpiredNotifierAttributeKey)
        // The body is decoded whatever the HTTP status, so the outcome depends on envelope.code
        // alone. A body that is not a valid envelope makes decodeFromString throw its own
        // serialization error rather than either API exception.
        val envelope = appJson.decodeFromString(
            ApiEnvelope.serializer(LockPriceOrderDto.serializer()),
            response.bodyAsText()
        )
        // Success codes are tested first, so a code found in both SUCCESS_CODES and
        // SESSION_EXPIRED_CODES counts as success.
        return when {
            envelope.code in SUCCESS_CODES ->
                envelope.data ?: throw ApiBusinessException(envelope.code, "响应数据为空")
            envelope.code in SESSION_EXPIRED_CODES -> {
                // The notifier runs before the throw, so its callback has fired by the time the
                // caller catches SessionExpiredException.
                notifier?.onSessionExpired()
                throw SessionExpiredException(envelope.code, "登录状态已失效，请重新登录")
            }
            else -> throw ApiBusinessException(envelope.code, envelope.message.toSafeUserMessage())
        }
    }

    /**
     * page and limit are sent unchanged as query parameters; they are not checked for range here.
     */
    override suspend fun getLockOrderList(page: Int, limit: Int): LockPriceOrderListDto {
        val response = client.get("user/recharge/alipay-transfer-gold/lock/list") {
            parameter("page", page)
            parameter("limit", limit)
        }
        val notifier = response.call.request.attributes.getOrNull(sessionExpiredNotifierAttributeKey)
        val envelope = appJson.decodeFromString(
            ApiEnvelope.serializer(LockPriceOrderListDto.serializer()),
            response.bodyAsText()
        )
        return when {
            envelope.code in SUCCESS_CODES ->
                envelope.data ?: throw ApiBusinessException(envelope.code, "响应数据为空")
            envelope.code in SESSION_EXPIRED_CODES -> {
                notifier?.onSessionExpired()
                throw SessionExpiredException(envelope.code, "登录状态已失效，请重新登录")
            }
            else -> throw ApiBusinessException(envelope.code, envelope.message.toSafeUserMessage())
        }
    }

    /**
     * Same flow as createLockOrder, but on the gold-bar order endpoint with a GoldBarOrderDto
     * result.
     */
    override suspend fun createGoldBarOrder(request: GoldBarOrderCreateRequest): GoldBarOrderDto {
        val response = client.post("gold-bar/order/create") {
            contentType(ContentType.Application.Json)
            setBody(request)
        }
        val notifier = response.call.request.attributes.getOrNull(sessionExpiredNotifierAttributeKey)
        val envelope = appJson.decodeFromString(
            ApiEnvelope.serializer(GoldBarOrderDto.serializer()),
            response.bodyAsText()
        )
        return when {
            envelope.code in SUCCESS_CODES ->
                envelope.data ?: throw ApiBusinessException(envelope.code, "响应数据为空")
            envelope.code in SESSION_EXPIRED_CODES -> {
                notifier?.onSessionExpired()
                throw SessionExpiredException(envelope.code, "登录状态已失效，请重新登录")
            }
            else -> throw ApiBusinessException(envelope.code, envelope.message.toSafeUserMessage())
        }
    }

    override suspend fun getGoldBarOrderList(
        page: Int,
        limit: Int
    ): GoldBarOrderListDto {
        val response = client.get("gold-bar/order/list") {
            // This flag is always sent as true, so callers cannot change it through this method.
            parameter("hideUnpaidAppCheckout", true)
            parameter("page", page)
            parameter("limit", limit)
        }
        val notifier = response.call.request.attributes.getOrNull(sessionExpiredNotifierAttributeKey)
        val envelope = appJson.decodeFromString(
            ApiEnvelope.serializer(GoldBarOrderListDto.serializer()),
            response.bodyAsText()
        )
        return when {
            envelope.code in SUCCESS_CODES ->
                envelope.data ?: throw ApiBusinessException(envelope.code, "响应数据为空")
            envelope.code in SESSION_EXPIRED_CODES -> {
                notifier?.onSessionExpired()
                throw SessionExpiredException(envelope.code, "登录状态已失效，请重新登录")
            }
            else -> throw ApiBusinessException(envelope.code, envelope.message.toSafeUserMessage())
        }
    }

    /**
     * orderNo goes into the query string as given; an empty or unknown value is left for the
     * server to reject through a non-success code.
     */
    override suspend fun getGoldBarOrderDetail(orderNo: String): GoldBarOrderDto {
        val response = client.get("gold-bar/order/detail") {
            parameter("orderNo", orderNo)
        }
        val notifier = response.call.request.attributes.getOrNull(sessionExpiredNotifierAttributeKey)
        val envelope = appJson.decodeFromString(
            ApiEnvelope.serializer(GoldBarOrderDto.serializer()),
            response.bodyAsText()
        )
        return when {
            envelope.code in SUCCESS_CODES ->
                envelope.data ?: throw ApiBusinessException(envelope.code, "响应数据为空")
            envelope.code in SESSION_EXPIRED_CODES -> {
                notifier?.onSessionExpired()
                throw SessionExpiredException(envelope.code, "登录状态已失效，请重新登录")
            }
            else -> throw ApiBusinessException(envelope.code, envelope.message.toSafeUserMessage())
        }
    }
}
