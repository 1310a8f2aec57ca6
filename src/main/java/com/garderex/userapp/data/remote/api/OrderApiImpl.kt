/*
 * Fetches paged order lists and submits pre-orders over the shared HttpClient, turning each
 * enveloped reply into its payload or a typed exception. Both methods follow the same order: send
 * the request, take the session-expired notifier from the request attributes, read the body as
 * text, decode it with appJson, then branch on the envelope code.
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
import com.garderex.userapp.data.remote.dto.OrderListDataDto
import com.garderex.userapp.data.remote.dto.PreOrderRequest
import com.garderex.userapp.data.remote.dto.PreOrderResultDto
import com.garderex.userapp.domain.model.validatedLiveSourceOrNull

import io.ktor.client.HttpClient
import io.ktor.client.request.get
import io.ktor.client.request.parameter
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.contentType

/**
 * Order list and pre-order calls. Each sends a request, reads the body and
 * unwraps the API envelope, handling session expiry.
 */
class OrderApiImpl(
    private val client: HttpClient,
    private val appApiVersion: String,
) : OrderApi {

    override suspend fun getOrderList(type: Int?, page: Int, limit: Int, mallType: Int): OrderListDataDto {
        val response = client.get("order/list") {
            // When type is null the parameter is left out entirely, so no type filter is sent,
            // while mallType, page and limit are always sent.
            if (type != null) parameter("type", type)
            parameter("mallType", mallType)
            parameter("page", page)
            parameter("limit", limit)
        }
        // getOrNull yields null when no notifier was attached to the request, so an expired
        // session then only throws.
        val notifier = response.call.request.attributes.getOrNull(sessionExpiredNotifierAttributeKey)
        val body = response.bodyAsText()
        // A malformed body makes decodeFromString throw a serialization exception, which
        // propagates unwrapped rather than as ApiBusinessException.
        val envelope = appJson.decodeFromString(ApiEnvelope.serializer(OrderListDataDto.serializer()), body)
        val code = envelope.code
        if (code in SUCCESS_CODES) {
            // A success code with null data still fails, so callers never receive null.
            return envelope.data ?: throw ApiBusinessException(envelope.code, "响应数据为空")
        }
        // Success is checked first, so a code listed in both sets is treated as success.
        if (code !in SESSION_EXPIRED_CODES) {
            throw ApiBusinessException(envelope.code, envelope.message.toSafeUserMessage())
        }
        // Session expired: notify the registered listener (if any), then fail the call.
        notifier?.onSessionExpired()
        throw SessionExpiredException(envelope.code, "登录状态已失效，请重新登录")
    }

    override suspend fun createPreOrder(request: PreOrderRequest): PreOrderResultDto {
        // Returns null when the live identifiers do not validate for this mallType.
        val liveSource = validatedLiveSourceOrNull(
            request.liveRoomId,
            request.liveSessionId,
            request.mallType,
        )
        val response = client.post("order/pre/order") {
            // The API version travels as a query parameter, not in the JSON body.
            parameter("version", appApiVersion)
            contentType(ContentType.Application.Json)
            // The copy replaces the caller's liveRoomId and liveSessionId with the validated pair,
            // or with nulls when validation failed.
            setBody(
                request.copy(
                    liveRoomId = liveSource?.roomId,
                    liveSessionId = liveSource?.sessionId,
                ),
            )
        }
        val notifier = response.call.request.attributes.getOrNull(sessionExpiredNotifierAttributeKey)
        val body = response.bodyAsText()
        val envelope = appJson.decodeFromString(ApiEnvelope.serializer(PreOrderResultDto.serializer()), body)
        val code = envelope.code
        if (code in SUCCESS_CODES) {
            // Same envelope handling as the order list: null data on success is a business error.
            return envelope.data ?: throw ApiBusinessException(envelope.code, "响应数据为空")
        }
        if (code !in SESSION_EXPIRED_CODES) {
            throw ApiBusinessException(envelope.code, envelope.message.toSafeUserMessage())
        }
        // Session expired: notify the registered listener (if any), then fail the call.
        notifier?.onSessionExpired()
        throw SessionExpiredException(envelope.code, "登录状态已失效，请重新登录")
    }

}
