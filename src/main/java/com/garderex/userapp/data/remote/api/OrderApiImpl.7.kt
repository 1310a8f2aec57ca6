/*
 * Two order endpoints over a shared Ktor client. Fetching refund reasons decodes the response
 * envelope by hand and maps its code to data, a business error or a session-expired signal.
 * Submitting a refund posts a JSON body and leaves code checking to checkEnvelope. The reasons
 * call turns every failure into an empty list, while the refund call lets failures reach the
 * caller.
 */
package com.garderex.userapp.data.remote.api

import com.garderex.userapp.core.network.ApiBusinessException
import com.garderex.userapp.core.network.ApiEnvelope
import com.garderex.userapp.core.network.SESSION_EXPIRED_CODES
import com.garderex.userapp.core.network.SUCCESS_CODES
import com.garderex.userapp.core.network.SessionExpiredException
import com.garderex.userapp.core.network.appJson
import com.garderex.userapp.core.network.checkEnvelope
import com.garderex.userapp.core.network.sessionExpiredNotifierAttributeKey
import com.garderex.userapp.core.util.toSafeUserMessage
import com.garderex.userapp.data.remote.dto.RefundReasonDto
import com.garderex.userapp.data.remote.dto.RefundRequest
import io.ktor.client.HttpClient
import io.ktor.client.request.get
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.contentType
import kotlinx.serialization.decodeFromString

/**
 * Part of the order API implementation: the calls that read the refund reasons
 * and submit a refund request, each going through the shared HTTP client and
 * the common envelope handling.
 */
class OrderApiImpl(
    private val client: HttpClient,
) : OrderApi {

    override suspend fun getRefundReasons(): List<RefundReasonDto> =
        runCatching {
            val response = client.get("order/refund/reason")
            // Null when no notifier was attached to the request, in which case an expired session
            // only throws.
            val notifier = response.call.request.attributes.getOrNull(sessionExpiredNotifierAttributeKey)
            val text = response.bodyAsText()
            val envelope = appJson.decodeFromString<ApiEnvelope<List<RefundReasonDto>>>(text)
            val code = envelope.code
            // Success codes are tested first, so a code in both sets counts as success; a code in
            // neither set raises a business error with a sanitized message.
            when {
                code in SUCCESS_CODES ->
                    envelope.data ?: throw ApiBusinessException(envelope.code, "响应数据为空")
                code !in SESSION_EXPIRED_CODES ->
                    throw ApiBusinessException(envelope.code, envelope.message.toSafeUserMessage())
                else -> {
                    // The exception below is caught by runCatching, so this callback is the only
                    // effect of an expired session that escapes the method.
                    notifier?.onSessionExpired()
                    throw SessionExpiredException(envelope.code, "登录状态已失效，请重新登录")
                }
            }
        }.getOrElse {
            // Any failure, including an expired session, yields an empty list.
            emptyList()
        }

    override suspend fun applyRefund(
        orderId: String,
        reason: String,
        images: List<String>,
        id: Long?,
        expressNo: String?,
        explain: String,
    ) {
        val response =
            client.post("order/refund") {
                contentType(ContentType.Application.Json)
                setBody(
                    RefundRequest(
                        reasonId = id,
                        orderId = orderId,
                        applyReason = reason,
                        proof = images.joinToString(","),
                        applyReasonDetail = explain,
                        expressNo = expressNo,
                        imageBase64List = images,
                    ),
                )
            }
        // Nothing here catches what checkEnvelope throws, so errors propagate.
        response.checkEnvelope()
    }

}
