/*
 * Loads a pre-order by number and requests a computed order price from the backend through the
 * injected Ktor client, decoding each reply as an ApiEnvelope around the expected DTO. Both
 * methods follow the same path: send the request, take the session-expired notifier from the
 * request attributes, read the body as text, decode it with appJson, then branch on the envelope
 * code. Success returns the data, session-expired codes notify and throw SessionExpiredException,
 * and other codes throw ApiBusinessException.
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
import com.garderex.userapp.data.remote.dto.LoadPreOrderDto
import com.garderex.userapp.data.remote.dto.OrderComputeRequest
import com.garderex.userapp.data.remote.dto.OrderComputeResultDto

import io.ktor.client.HttpClient
import io.ktor.client.request.get
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.contentType

class OrderApiImpl(
    private val client: HttpClient,
) : OrderApi {

    override suspend fun loadPreOrder(preOrderNo: String): LoadPreOrderDto {
        // The relative path resolves against whatever base URL the injected client is configured
        // with.
        val response = client.get("order/load/pre/$preOrderNo")
        // The notifier is read from the request attributes before the body is consumed.
        val notifier = response.call.request.attributes.getOrNull(sessionExpiredNotifierAttributeKey)
        val text = response.bodyAsText()
        // Decoding errors from text that is not a valid envelope propagate out of this method
        // uncaught.
        val envelope = appJson.decodeFromString(ApiEnvelope.serializer(LoadPreOrderDto.serializer()), text)
        when (envelope.code) {
            in SUCCESS_CODES -> {
                // A success code with null data is still treated as a failure and thrown with that
                // same code.
                return envelope.data ?: throw ApiBusinessException(envelope.code, "响应数据为空")
            }
            in SESSION_EXPIRED_CODES -> {
                // The notifier is optional; when no attribute was set, only the thrown exception
                // reports the expired session.
                notifier?.onSessionExpired()
                throw SessionExpiredException(envelope.code, "登录状态已失效，请重新登录")
            }
            else -> throw ApiBusinessException(envelope.code, envelope.message.toSafeUserMessage())
        }
    }

    override suspend fun computeOrderPrice(request: OrderComputeRequest): OrderComputeResultDto {
        val response = client.post("order/computed/price") {
            contentType(ContentType.Application.Json)
            setBody(request)
        }
        // The notifier is read from the request attributes before the body is consumed.
        val notifier = response.call.request.attributes.getOrNull(sessionExpiredNotifierAttributeKey)
        val text = response.bodyAsText()
        val envelope = appJson.decodeFromString(ApiEnvelope.serializer(OrderComputeResultDto.serializer()), text)
        // This branching mirrors loadPreOrder, so any change to code handling must be made in both
        // methods.
        when (envelope.code) {
            in SUCCESS_CODES -> {
                return envelope.data ?: throw ApiBusinessException(envelope.code, "响应数据为空")
            }
            in SESSION_EXPIRED_CODES -> {
                notifier?.onSessionExpired()
                throw SessionExpiredException(envelope.code, "登录状态已失效，请重新登录")
            }
            else -> throw ApiBusinessException(envelope.code, envelope.message.toSafeUserMessage())
        }
    }

}
