/*
 * Calls group-buy payment and exit endpoints over Ktor and turns their JSON envelopes into domain
 * models. Each method posts a request, reads the session-expired notifier from the sent request,
 * decodes the body text as an ApiEnvelope, then branches on its code. Success codes return the
 * mapped data. Session-expired codes fire the notifier and throw SessionExpiredException. Any
 * other code throws ApiBusinessException. Each body runs inside safeApiCall, whose ApiResult is
 * what callers receive.
 */
package com.garderex.userapp.data.repository

import com.garderex.userapp.core.network.ApiBusinessException
import com.garderex.userapp.core.network.ApiEnvelope
import com.garderex.userapp.core.network.ApiResult
import com.garderex.userapp.core.network.SESSION_EXPIRED_CODES
import com.garderex.userapp.core.network.SUCCESS_CODES
import com.garderex.userapp.core.network.SessionExpiredException
import com.garderex.userapp.core.network.appJson
import com.garderex.userapp.core.network.safeApiCall
import com.garderex.userapp.core.network.sessionExpiredNotifierAttributeKey
import com.garderex.userapp.core.util.toSafeUserMessage
import com.garderex.userapp.data.remote.dto.GroupBuyV1OrderDto
import com.garderex.userapp.data.remote.dto.GroupBuyV1PaymentDto
import com.garderex.userapp.domain.model.GroupBuyV1Order
import com.garderex.userapp.domain.model.GroupBuyV1Payment
import com.garderex.userapp.domain.repository.GroupBuyV1Repository
import io.ktor.client.HttpClient
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.contentType
import io.ktor.http.encodeURLParameter
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/**
 * Keeps no state of its own; every call goes through the injected client.
 */
class GroupBuyV1RepositoryImpl(
    private val client: HttpClient,
) : GroupBuyV1Repository {

    override suspend fun payment(no: String, close: Boolean): ApiResult<GroupBuyV1Payment> = safeApiCall {
        // The order number is URL-encoded so it stays one path segment, so "A/1" is sent as
        // "A%2F1". close and platform=APP go in the query string, and no body is sent.
        val response = client.post("group-buy/orders/${no.encodeURLParameter()}/payment?close=$close&platform=APP")
        // getOrNull yields null when the request carries no notifier attribute, and then the
        // expired-session branch only throws.
        val notifier = response.call.request.attributes.getOrNull(sessionExpiredNotifierAttributeKey)
        val envelope = appJson.decodeFromString<ApiEnvelope<GroupBuyV1PaymentDto>>(response.bodyAsText())
        // A success code with null data is raised as a business error with the same code, because
        // the mapped result must be non-null.
        when (envelope.code) {
            in SUCCESS_CODES -> (envelope.data ?: throw ApiBusinessException(envelope.code, "响应数据为空")).toDomain()
            in SESSION_EXPIRED_CODES -> {
                notifier?.onSessionExpired()
                throw SessionExpiredException(envelope.code, "登录状态已失效，请重新登录")
            }
            else -> throw ApiBusinessException(envelope.code, envelope.message.toSafeUserMessage())
        }
    }

    /**
     * Resumes payment under the group-buy/payments path rather than orders, posting an empty JSON
     * object as the body with platform=APP in the query.
     */
    override suspend fun resumePayment(no: String): ApiResult<GroupBuyV1Payment> = safeApiCall {
        val body = buildJsonObject { }
        val response = client.post("group-buy/payments/${no.encodeURLParameter()}/resume?platform=APP") {
            contentType(ContentType.Application.Json)
            setBody(body)
        }
        // The client attaches the notifier to each request so an expired session can be reported.
        val notifier = response.call.request.attributes.getOrNull(sessionExpiredNotifierAttributeKey)
        val envelope = appJson.decodeFromString<ApiEnvelope<GroupBuyV1PaymentDto>>(response.bodyAsText())
        when (envelope.code) {
            in SUCCESS_CODES -> (envelope.data ?: throw ApiBusinessException(envelope.code, "响应数据为空")).toDomain()
            in SESSION_EXPIRED_CODES -> {
                notifier?.onSessionExpired()
                throw SessionExpiredException(envelope.code, "登录状态已失效，请重新登录")
            }
            else -> throw ApiBusinessException(envelope.code, envelope.message.toSafeUserMessage())
        }
    }

    /**
     * Exits a group-buy order and returns the updated order, so it decodes an order envelope
     * instead of a payment one. The path comes from orderUrl(no) plus /exit.
     */
    override suspend fun exit(no: String, requestId: String): ApiResult<GroupBuyV1Order> = safeApiCall {
        // The caller's requestId is sent in the JSON body under the key clientRequestId.
        val body = buildJsonObject { put("clientRequestId", requestId) }
        val response = client.post("${orderUrl(no)}/exit") {
            contentType(ContentType.Application.Json)
            setBody(body)
        }
        val notifier = response.call.request.attributes.getOrNull(sessionExpiredNotifierAttributeKey)
        val envelope = appJson.decodeFromString<ApiEnvelope<GroupBuyV1OrderDto>>(response.bodyAsText())
        // The else branch passes the server message through toSafeUserMessage before it becomes
        // the exception text.
        when (envelope.code) {
            in SUCCESS_CODES -> (envelope.data ?: throw ApiBusinessException(envelope.code, "响应数据为空")).toDomain()
            in SESSION_EXPIRED_CODES -> {
                notifier?.onSessionExpired()
                throw SessionExpiredException(envelope.code, "登录状态已失效，请重新登录")
            }
            else -> throw ApiBusinessException(envelope.code, envelope.message.toSafeUserMessage())
        }
    }
}
