/*
 * Fetches a group-buy order's shipping options and pickup dates over HTTP and maps them to domain
 * models. Both methods follow one path: GET a path under the order URL for no, read the
 * session-expiry notifier from the request attributes, decode the body as an ApiEnvelope, then
 * branch on its code. Success codes yield the mapped data, and a null data field throws
 * ApiBusinessException. Session-expired codes notify and throw SessionExpiredException, and any
 * other code throws ApiBusinessException with the message passed through toSafeUserMessage.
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
import com.garderex.userapp.data.remote.dto.GroupBuyV1PickupDatesDto
import com.garderex.userapp.data.remote.dto.GroupBuyV1ShippingOptionDto
import com.garderex.userapp.domain.model.GroupBuyV1PickupDates
import com.garderex.userapp.domain.model.GroupBuyV1ShippingOption
import com.garderex.userapp.domain.repository.GroupBuyV1Repository

import io.ktor.client.HttpClient
import io.ktor.client.request.get
import io.ktor.client.request.parameter
import io.ktor.client.statement.bodyAsText
import io.ktor.client.statement.request

import kotlinx.serialization.builtins.ListSerializer

class GroupBuyV1RepositoryImpl(
    private val client: HttpClient,
) : GroupBuyV1Repository {

    override suspend fun shippingOptions(no: String): ApiResult<List<GroupBuyV1ShippingOption>> = safeApiCall {
        val response = client.get("${orderUrl(no)}/shipping-options") {
            // The request carries shippingOptionsVersion 2, and the body below is decoded as a
            // list of GroupBuyV1ShippingOptionDto.
            parameter("shippingOptionsVersion", 2)
        }
        // The notifier is optional: getOrNull yields null when the request has none, and the
        // session-expired branch then only throws.
        val sessionExpiredNotifier = response.request.attributes.getOrNull(sessionExpiredNotifierAttributeKey)
        val payload = appJson.decodeFromString(
            ApiEnvelope.serializer(ListSerializer(GroupBuyV1ShippingOptionDto.serializer())),
            response.bodyAsText(),
        )
        if (payload.code in SUCCESS_CODES) {
            (payload.data ?: throw ApiBusinessException(payload.code, "响应数据为空")).mapNotNull { it.toDomain() }
        } else {
            if (payload.code in SESSION_EXPIRED_CODES) {
                // The notifier is called before the throw, so expiry is reported through it as
                // well as through the exception.
                sessionExpiredNotifier?.onSessionExpired()
                throw SessionExpiredException(payload.code, "登录状态已失效，请重新登录")
            }
            throw ApiBusinessException(payload.code, toSafeUserMessage(payload.message))
        }
    }

    override suspend fun pickupDates(no: String): ApiResult<GroupBuyV1PickupDates> = safeApiCall {
        val response = client.get("${orderUrl(no)}/pickup-dates")
        val sessionExpiredNotifier = response.request.attributes.getOrNull(sessionExpiredNotifierAttributeKey)
        val payload = appJson.decodeFromString(
            ApiEnvelope.serializer(GroupBuyV1PickupDatesDto.serializer()),
            response.bodyAsText(),
        )
        if (payload.code in SUCCESS_CODES) {
            (payload.data ?: throw ApiBusinessException(payload.code, "响应数据为空")).toDomain()
        } else {
            if (payload.code in SESSION_EXPIRED_CODES) {
                sessionExpiredNotifier?.onSessionExpired()
                throw SessionExpiredException(payload.code, "登录状态已失效，请重新登录")
            }
            throw ApiBusinessException(payload.code, toSafeUserMessage(payload.message))
        }
    }

}
