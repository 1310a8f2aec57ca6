/*
 * Fetches order and refund data over Ktor and turns the server's JSON envelope into a DTO or a
 * typed exception. Each call makes a GET, reads the session-expired notifier from the request
 * attributes, and decodes the body with appJson as an ApiEnvelope of the expected DTO. It then
 * checks the code: a success code returns the data, a session-expired code notifies and throws
 * SessionExpiredException, and any other code throws ApiBusinessException.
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
import com.garderex.userapp.data.remote.dto.MultiTypeOrderCountDto
import com.garderex.userapp.data.remote.dto.RefundDetailDto

import io.ktor.client.HttpClient
import io.ktor.client.request.get
import io.ktor.client.request.parameter
import io.ktor.client.statement.bodyAsText

class OrderApiImpl(
    private val client: HttpClient
) : OrderApi {

    /**
     * Returns the decoded refund detail; a success code with null data still throws
     * ApiBusinessException, so callers never receive null.
     */
    override suspend fun getRefundDetail(orderId: String): RefundDetailDto {
        val httpResponse = client.get("order/apply/refund/$orderId")
        // getOrNull yields null when no notifier was attached to the request; in that case expiry
        // only throws, with no notification.
        val notifier = httpResponse.call.request.attributes.getOrNull(sessionExpiredNotifierAttributeKey)
        val raw = httpResponse.bodyAsText()
        // Decoding errors are not caught here and propagate from decodeFromString instead of
        // becoming ApiBusinessException.
        val envelope = appJson.decodeFromString(
            ApiEnvelope.serializer(RefundDetailDto.serializer()),
            raw
        )
        // Success is checked first, so a code found in both SUCCESS_CODES and
        // SESSION_EXPIRED_CODES is treated as success.
        if (envelope.code in SUCCESS_CODES) {
            return envelope.data ?: throw ApiBusinessException(envelope.code, "响应数据为空")
        }
        if (envelope.code in SESSION_EXPIRED_CODES) {
            // Notifies before throwing, so session handling runs even if a caller catches and
            // ignores the exception.
            notifier?.onSessionExpired()
            throw SessionExpiredException(
                envelope.code,
                "登录状态已失效，请重新登录"
            )
        }
        // The server's message passes through toSafeUserMessage before it is placed in the
        // exception.
        throw ApiBusinessException(envelope.code, envelope.message.toSafeUserMessage())
    }

    /**
     * Uses the same path, envelope type and code handling as getRefundDetail.
     */
    override suspend fun getRefundApplyInfo(orderId: String): RefundDetailDto {
        val httpResponse = client.get("order/apply/refund/$orderId")
        val notifier = httpResponse.call.request.attributes.getOrNull(sessionExpiredNotifierAttributeKey)
        val raw = httpResponse.bodyAsText()
        val envelope = appJson.decodeFromString(
            ApiEnvelope.serializer(RefundDetailDto.serializer()),
            raw
        )
        if (envelope.code in SUCCESS_CODES) {
            return envelope.data ?: throw ApiBusinessException(envelope.code, "响应数据为空")
        }
        if (envelope.code in SESSION_EXPIRED_CODES) {
            notifier?.onSessionExpired()
            throw SessionExpiredException(
                envelope.code,
                "登录状态已失效，请重新登录"
            )
        }
        throw ApiBusinessException(envelope.code, envelope.message.toSafeUserMessage())
    }

    override suspend fun getMultiTypeOrderCount(): MultiTypeOrderCountDto {
        // This builds a query such as
        // order/multi-type/count?hideUnpaidAppCheckout=true&orderStatus=pendingPay.
        val httpResponse = client.get("order/multi-type/count") {
                parameter("hideUnpaidAppCheckout", true)
                parameter("orderStatus", "pendingPay")
            }
        val notifier = httpResponse.call.request.attributes.getOrNull(sessionExpiredNotifierAttributeKey)
        val raw = httpResponse.bodyAsText()
        val envelope = appJson.decodeFromString(
            ApiEnvelope.serializer(MultiTypeOrderCountDto.serializer()),
            raw
        )
        if (envelope.code in SUCCESS_CODES) {
            return envelope.data ?: throw ApiBusinessException(envelope.code, "响应数据为空")
        }
        if (envelope.code in SESSION_EXPIRED_CODES) {
            notifier?.onSessionExpired()
            throw SessionExpiredException(
                envelope.code,
                "登录状态已失效，请重新登录"
            )
        }
        // Any code outside both sets ends here.
        throw ApiBusinessException(envelope.code, envelope.message.toSafeUserMessage())
    }

}
