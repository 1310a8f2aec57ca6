/*
 * Two suspend calls fetch one group-buy order and its tracking with the shared HttpClient. Each
 * runs inside safeApiCall, so anything thrown in its block is left to that wrapper. Both read the
 * body as text and decode it with appJson into an ApiEnvelope around the matching DTO, then judge
 * the outcome by the envelope code, not the HTTP status. A session-expired code calls the notifier
 * and throws. Any other non-success code, or a missing data field, throws a business exception;
 * otherwise the DTO is mapped to its domain model.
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
import com.garderex.userapp.data.remote.dto.GroupBuyV1TrackingDto
import com.garderex.userapp.domain.model.GroupBuyV1Order
import com.garderex.userapp.domain.model.GroupBuyV1Tracking
import com.garderex.userapp.domain.repository.GroupBuyV1Repository

import io.ktor.client.HttpClient
import io.ktor.client.request.get
import io.ktor.client.request.parameter
import io.ktor.client.statement.bodyAsText

// Fetches a group-buy order and its tracking, decodes the envelope and maps session or business errors.
class GroupBuyV1RepositoryImpl(private val client: HttpClient) : GroupBuyV1Repository {

    override suspend fun order(no: String): ApiResult<GroupBuyV1Order> = safeApiCall {
        // The shippingOptionsVersion=2 query parameter is sent only on the order request; tracking
        // sends none.
        val response = client.get(orderUrl(no)) { parameter("shippingOptionsVersion", 2) }
        // The notifier is read from the attributes of the request that was actually sent, so it is
        // null when none was attached, and the call below then skips notification.
        val notifier = response.call.request.attributes.getOrNull(sessionExpiredNotifierAttributeKey)
        val envelope = appJson.decodeFromString(ApiEnvelope.serializer(GroupBuyV1OrderDto.serializer()), response.bodyAsText())
        if (envelope.code !in SUCCESS_CODES) {
            // Session expiry is checked only inside the non-success branch, so a code listed in
            // both sets is treated as success.
            if (envelope.code in SESSION_EXPIRED_CODES) {
                // The notifier runs before the throw, so it fires even though the block then
                // aborts.
                notifier?.onSessionExpired()
                throw SessionExpiredException(envelope.code, "登录状态已失效，请重新登录")
            }
            // The server message passes through toSafeUserMessage before it goes into the
            // exception.
            throw ApiBusinessException(envelope.code, toSafeUserMessage(envelope.message))
        }
        (envelope.data ?: throw ApiBusinessException(envelope.code, "响应数据为空")).toDomain()
    }

    override suspend fun tracking(no: String): ApiResult<GroupBuyV1Tracking> = safeApiCall {
        // Tracking appends /tracking to the order URL; the checks below mirror order() step for
        // step, so any change to error handling must be made in both.
        val response = client.get("${orderUrl(no)}/tracking")
        val notifier = response.call.request.attributes.getOrNull(sessionExpiredNotifierAttributeKey)
        val envelope = appJson.decodeFromString(ApiEnvelope.serializer(GroupBuyV1TrackingDto.serializer()), response.bodyAsText())
        if (envelope.code !in SUCCESS_CODES) {
            if (envelope.code in SESSION_EXPIRED_CODES) {
                notifier?.onSessionExpired()
                throw SessionExpiredException(envelope.code, "登录状态已失效，请重新登录")
            }
            throw ApiBusinessException(envelope.code, toSafeUserMessage(envelope.message))
        }
        (envelope.data ?: throw ApiBusinessException(envelope.code, "响应数据为空")).toDomain()
    }
}
