/*
 * Implements OrderApi over a Ktor HttpClient, both to fetch one order's detail and to create an
 * order. Each method reads the response text and decodes it with appJson into an ApiEnvelope. It
 * then branches on the envelope code. Success codes return the data, and session-expired codes
 * call the request's notifier and throw SessionExpiredException. Any other code throws
 * ApiBusinessException with the message passed through toSafeUserMessage.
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
import com.garderex.userapp.data.remote.dto.OrderCreateRequest
import com.garderex.userapp.data.remote.dto.OrderDto
import com.garderex.userapp.data.remote.dto.OrderPayResultDto
import io.ktor.client.HttpClient
import io.ktor.client.request.get
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.contentType

class OrderApiImpl(
    private val client: HttpClient
) : OrderApi {
    override suspend fun getOrderDetail(orderNo: String): OrderDto {
        val response = client.get("order/detail/$orderNo")
        // Read the notifier before consuming the body; it is only used when the session has expired.
        val notifier = response.call.request.attributes.getOrNull(sessionExpiredNotifierAttributeKey)
        val raw = response.bodyAsText()
        // Malformed or mismatched JSON makes decodeFromString throw a serialization exception, so
        // it never reaches the code checks below.
        val envelope = appJson.decodeFromString<ApiEnvelope<OrderDto>>(raw)
        val code = envelope.code
        if (code in SUCCESS_CODES) {
            // A success code with null data is still reported as a business error rather than
            // returned.
            return envelope.data ?: throw ApiBusinessException(envelope.code, "响应数据为空")
        }
        // Codes outside both sets are plain business failures, so the session is not touched.
        if (code !in SESSION_EXPIRED_CODES) {
            throw ApiBusinessException(envelope.code, envelope.message.toSafeUserMessage())
        }
        // The notifier is null when the request carried no such attribute, and then the exception
        // is thrown without any notification.
        notifier?.onSessionExpired()
        throw SessionExpiredException(envelope.code, "登录状态已失效，请重新登录")
    }

    override suspend fun createOrder(payload: OrderCreateRequest): OrderPayResultDto {
        val response = client.post("order/create") {
            contentType(ContentType.Application.Json)
            setBody(payload)
        }
        // Read the notifier before consuming the body; it is only used when the session has expired.
        val notifier = response.call.request.attributes.getOrNull(sessionExpiredNotifierAttributeKey)
        val raw = response.bodyAsText()
        val envelope = appJson.decodeFromString<ApiEnvelope<OrderPayResultDto>>(raw)
        val code = envelope.code
        // Same order of checks as getOrderDetail, now for a pay-result payload.
        if (code in SUCCESS_CODES) {
            return envelope.data ?: throw ApiBusinessException(envelope.code, "响应数据为空")
        }
        if (code !in SESSION_EXPIRED_CODES) {
            throw ApiBusinessException(envelope.code, envelope.message.toSafeUserMessage())
        }
        notifier?.onSessionExpired()
        throw SessionExpiredException(envelope.code, "登录状态已失效，请重新登录")
    }
}
