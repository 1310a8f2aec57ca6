/*
 * Calls the backend's SVIP price, purchase and payment-status endpoints through the injected Ktor
 * client, and turns each JSON envelope into either its payload or an exception. Every method takes
 * the same path: send the request, read the session-expired notifier from the request attributes,
 * decode the body with appJson as an ApiEnvelope of the expected type, then branch on the envelope
 * code. A success code returns the data; a non-expired failure code throws ApiBusinessException; a
 * session-expired code calls the notifier and then throws SessionExpiredException.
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
import com.garderex.userapp.data.remote.dto.SvipPurchaseRequestDto
import com.garderex.userapp.data.remote.dto.SvipPurchaseResponseDto

import io.ktor.client.HttpClient
import io.ktor.client.request.get
import io.ktor.client.request.parameter
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.contentType

import kotlinx.serialization.decodeFromString

class SvipPurchaseApiImpl(private val client: HttpClient) : SvipPurchaseApi {

    override suspend fun getPrice(): String {
        val response = client.get("svip/price")
        // getOrNull yields null when no notifier was attached to the request, and then the expired
        // branch below throws without notifying anyone.
        val notifier = response.call.request.attributes.getOrNull(sessionExpiredNotifierAttributeKey)
        // The body is decoded whatever the HTTP status, so outcomes come from the envelope code
        // rather than the status line, and malformed JSON propagates as a serialization exception.
        val envelope = appJson.decodeFromString<ApiEnvelope<String>>(response.bodyAsText())
        val code = envelope.code
        // A success code with null data still fails, which keeps the return type non-null.
        if (code in SUCCESS_CODES) {
            return envelope.data
                ?: throw ApiBusinessException(envelope.code, "\u54cd\u5e94\u6570\u636e\u4e3a\u7a7a")
        }
        // Every code that is neither success nor session-expired becomes a business error whose
        // text passes through toSafeUserMessage.
        if (code !in SESSION_EXPIRED_CODES) {
            throw ApiBusinessException(envelope.code, envelope.message.toSafeUserMessage())
        }
        // Let the app react to the expired session before surfacing the error
        notifier?.onSessionExpired()
        throw SessionExpiredException(
            envelope.code,
            "\u767b\u5f55\u72b6\u6001\u5df2\u5931\u6548\uff0c\u8bf7\u91cd\u65b0\u767b\u5f55"
        )
    }

    override suspend fun buy(request: SvipPurchaseRequestDto): SvipPurchaseResponseDto {
        val response = client.post("svip/buy") {
            // The content type is declared before setBody so the DTO is sent as JSON.
            contentType(ContentType.Application.Json)
            setBody(request)
        }
        val notifier = response.call.request.attributes.getOrNull(sessionExpiredNotifierAttributeKey)
        // Same envelope handling as getPrice, with the purchase response DTO as the payload type.
        val envelope = appJson.decodeFromString<ApiEnvelope<SvipPurchaseResponseDto>>(response.bodyAsText())
        val code = envelope.code
        if (code in SUCCESS_CODES) {
            return envelope.data
                ?: throw ApiBusinessException(envelope.code, "\u54cd\u5e94\u6570\u636e\u4e3a\u7a7a")
        }
        if (code !in SESSION_EXPIRED_CODES) {
            throw ApiBusinessException(envelope.code, envelope.message.toSafeUserMessage())
        }
        // Let the app react to the expired session before surfacing the error
        notifier?.onSessionExpired()
        throw SessionExpiredException(
            envelope.code,
            "\u767b\u5f55\u72b6\u6001\u5df2\u5931\u6548\uff0c\u8bf7\u91cd\u65b0\u767b\u5f55"
        )
    }

    override suspend fun queryAlipayResult(orderNo: String): Boolean {
        val response = client.get("pay/queryPayResult") {
            parameter("orderNo", orderNo)
            // payType is fixed here, so this query only covers Alipay orders.
            parameter("payType", "alipay")
        }
        val notifier = response.call.request.attributes.getOrNull(sessionExpiredNotifierAttributeKey)
        val envelope = appJson.decodeFromString<ApiEnvelope<Boolean>>(response.bodyAsText())
        val code = envelope.code
        if (code in SUCCESS_CODES) {
            // The Boolean is returned as sent; a missing value throws instead of counting as
            // false.
            return envelope.data
                ?: throw ApiBusinessException(envelope.code, "\u54cd\u5e94\u6570\u636e\u4e3a\u7a7a")
        }
        if (code !in SESSION_EXPIRED_CODES) {
            throw ApiBusinessException(envelope.code, envelope.message.toSafeUserMessage())
        }
        // Let the app react to the expired session before surfacing the error
        notifier?.onSessionExpired()
        throw SessionExpiredException(
            envelope.code,
            "\u767b\u5f55\u72b6\u6001\u5df2\u5931\u6548\uff0c\u8bf7\u91cd\u65b0\u767b\u5f55"
        )
    }
}
