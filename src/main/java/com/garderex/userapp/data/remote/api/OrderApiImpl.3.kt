/*
 * Sends mall order creation and payment requests as JSON POSTs through the given Ktor client and
 * turns the wrapped replies into result DTOs or typed exceptions. Both methods take the same path:
 * post the body, read any session-expired notifier stored on the request, decode the text as an
 * ApiEnvelope, then branch on its code. Success codes return the data. Session-expired codes
 * notify and throw SessionExpiredException. Any other code throws ApiBusinessException with a
 * message passed through toSafeUserMessage.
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
import com.garderex.userapp.data.remote.dto.MallOrderCreateRequest
import com.garderex.userapp.data.remote.dto.MallPaymentRequest
import com.garderex.userapp.data.remote.dto.MallPaymentResultDto
import com.garderex.userapp.data.remote.dto.OrderPayResultDto
import com.garderex.userapp.domain.model.validatedLiveSourceOrNull
import io.ktor.client.HttpClient
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.contentType

class OrderApiImpl(
    private val client: HttpClient,
) : OrderApi {

    override suspend fun createMallOrder(request: MallOrderCreateRequest): OrderPayResultDto {
        // The room id, session id and mall type are checked together. When the result is null,
        // both live fields are sent as null, so a partly valid live source never reaches the
        // server.
        val validatedLiveSource = validatedLiveSourceOrNull(
            request.liveRoomId,
            request.liveSessionId,
            request.mallType,
        )
        val response = client.post("order/create") {
            contentType(ContentType.Application.Json)
            // Only a validated live source is sent along with the order.
            setBody(
                request.copy(
                    liveRoomId = validatedLiveSource?.roomId,
                    liveSessionId = validatedLiveSource?.sessionId,
                )
            )
        }
        // The attribute may be absent; the expired branch then only throws.
        val notifier = response.call.request.attributes.getOrNull(sessionExpiredNotifierAttributeKey)
        val body = response.bodyAsText()
        // The HTTP status is never checked, so the envelope code alone decides the outcome.
        // Malformed JSON makes the decoder throw out of this method.
        val envelope = appJson.decodeFromString(
            ApiEnvelope.serializer(OrderPayResultDto.serializer()),
            body,
        )
        return when {
            envelope.code in SUCCESS_CODES -> {
                // A success code without data is still reported as a business error carrying that
                // code.
                envelope.data ?: throw ApiBusinessException(envelope.code, "响应数据为空")
            }

            envelope.code in SESSION_EXPIRED_CODES -> {
                notifier?.onSessionExpired()
                throw SessionExpiredException(envelope.code, "登录状态已失效，请重新登录")
            }

            else -> throw ApiBusinessException(envelope.code, envelope.message.toSafeUserMessage())
        }
    }

    /**
     * Unlike order creation, the payment request is sent unchanged, with no field filtering.
     */
    override suspend fun mallPayment(request: MallPaymentRequest): MallPaymentResultDto {
        val response = client.post("pay/payment") {
            contentType(ContentType.Application.Json)
            setBody(request)
        }
        val notifier = response.call.request.attributes.getOrNull(sessionExpiredNotifierAttributeKey)
        val body = response.bodyAsText()
        val envelope = appJson.decodeFromString(
            ApiEnvelope.serializer(MallPaymentResultDto.serializer()),
            body,
        )
        return when {
            envelope.code in SUCCESS_CODES -> {
                envelope.data ?: throw ApiBusinessException(envelope.code, "响应数据为空")
            }

            envelope.code in SESSION_EXPIRED_CODES -> {
                notifier?.onSessionExpired()
                throw SessionExpiredException(envelope.code, "登录状态已失效，请重新登录")
            }

            else -> throw ApiBusinessException(envelope.code, envelope.message.toSafeUserMessage())
        }
    }
}
