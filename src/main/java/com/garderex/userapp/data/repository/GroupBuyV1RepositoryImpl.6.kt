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
import com.garderex.userapp.data.remote.dto.GroupBuyV1PaymentDto
import com.garderex.userapp.data.remote.dto.GroupBuyV1PriceDto
import com.garderex.userapp.domain.model.GroupBuyV1Payment
import com.garderex.userapp.domain.model.GroupBuyV1Price
import com.garderex.userapp.domain.model.GroupBuyV1Selection
import com.garderex.userapp.domain.repository.GroupBuyV1Repository

import io.ktor.client.HttpClient
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.contentType

/**
 * Group-buy repository backed by the remote API; this section covers the
 * checkout preview and checkout payment calls.
 */
class GroupBuyV1RepositoryImpl(
    private val client: HttpClient,
) : GroupBuyV1Repository {

    /**
     * Sends the same body as pay, built by payload from selection, requestId and version; only the
     * path and the decoded DTO differ.
     */
    override suspend fun preview(
        no: String,
        selection: GroupBuyV1Selection,
        requestId: String,
        version: Int,
    ): ApiResult<GroupBuyV1Price> = safeApiCall {
        val response = client
            .post(orderUrl(no) + "/checkout-preview") {
                contentType(ContentType.Application.Json)
                setBody(payload(selection, requestId, version))
            }
        // Notifier attached to the request by the client factory, if any
        val notifier = response.call.request.attributes.getOrNull(sessionExpiredNotifierAttributeKey)
        // No HTTP status is checked here, so the envelope code alone picks the outcome.
        val envelope = appJson.decodeFromString<ApiEnvelope<GroupBuyV1PriceDto>>(response.bodyAsText())
        val code = envelope.code
        // Success is tested first, so a code that is in both SUCCESS_CODES and
        // SESSION_EXPIRED_CODES counts as success.
        if (code in SUCCESS_CODES) {
            // A success envelope with null data becomes a business error that keeps the server's
            // code.
            val data = envelope.data
                ?: throw ApiBusinessException(envelope.code, "\u54cd\u5e94\u6570\u636e\u4e3a\u7a7a")
            // The labeled return leaves only the safeApiCall lambda and hands it the mapped model.
            return@safeApiCall data.toDomain()
        }
        if (code !in SESSION_EXPIRED_CODES) {
            // The server message goes through toSafeUserMessage before it reaches the exception.
            throw ApiBusinessException(envelope.code, envelope.message.toSafeUserMessage())
        }
        // The notifier fires before the throw. If the client factory attached none, the exception
        // is still thrown with no callback.
        notifier?.onSessionExpired()
        throw SessionExpiredException(
            envelope.code,
            "\u767b\u5f55\u72b6\u6001\u5df2\u5931\u6548\uff0c\u8bf7\u91cd\u65b0\u767b\u5f55",
        )
    }

    /**
     * Mirrors preview step for step, so any change to the code mapping must be made in both.
     */
    override suspend fun pay(
        no: String,
        selection: GroupBuyV1Selection,
        requestId: String,
        version: Int,
    ): ApiResult<GroupBuyV1Payment> = safeApiCall {
        val response = client
            .post(orderUrl(no) + "/checkout") {
                contentType(ContentType.Application.Json)
                setBody(payload(selection, requestId, version))
            }
        // Notifier attached to the request by the client factory, if any
        val notifier = response.call.request.attributes.getOrNull(sessionExpiredNotifierAttributeKey)
        // Decodes GroupBuyV1PaymentDto, the only difference from preview's decoding.
        val envelope = appJson.decodeFromString<ApiEnvelope<GroupBuyV1PaymentDto>>(response.bodyAsText())
        val code = envelope.code
        if (code in SUCCESS_CODES) {
            val data = envelope.data
                ?: throw ApiBusinessException(envelope.code, "\u54cd\u5e94\u6570\u636e\u4e3a\u7a7a")
            return@safeApiCall data.toDomain()
        }
        if (code !in SESSION_EXPIRED_CODES) {
            throw ApiBusinessException(envelope.code, envelope.message.toSafeUserMessage())
        }
        notifier?.onSessionExpired()
        throw SessionExpiredException(
            envelope.code,
            "\u767b\u5f55\u72b6\u6001\u5df2\u5931\u6548\uff0c\u8bf7\u91cd\u65b0\u767b\u5f55",
        )
    }

}
