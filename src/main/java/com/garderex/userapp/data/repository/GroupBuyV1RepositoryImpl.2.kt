/*
 * Places group-buy orders and fetches pages of them over HTTP, turning the JSON envelope into
 * domain objects or exceptions. Both methods follow the same path inside safeApiCall: send the
 * request, read the session-expiry notifier from the request attributes, decode the body text with
 * appJson into an ApiEnvelope, then branch on its code. Success codes yield mapped domain data,
 * session-expired codes notify and throw, and any other code throws a business exception.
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
import com.garderex.userapp.data.remote.dto.GroupBuyV1PageDto
import com.garderex.userapp.domain.model.GroupBuyV1Order
import com.garderex.userapp.domain.model.GroupBuyV1Page
import com.garderex.userapp.domain.repository.GroupBuyV1Repository
import io.ktor.client.HttpClient
import io.ktor.client.request.get
import io.ktor.client.request.parameter
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.contentType
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/**
 * Group-buy repository backed by the HTTP API; each call runs its request
 * and decodes the response envelope.
 */
class GroupBuyV1RepositoryImpl(
private val client: HttpClient,
) : GroupBuyV1Repository {
    /**
     * The body carries the id as activityId and requestId unchanged as clientRequestId, next to
     * quantity.
     */
    override suspend fun join(
        id: Long,
        quantity: Int,
        requestId: String,
    ): ApiResult<GroupBuyV1Order> = safeApiCall {
        val response =
            client.post("group-buy/orders") {
                contentType(ContentType.Application.Json)
                setBody(
                    buildJsonObject {
                        put("activityId", id)
                        put("quantity", quantity)
                        put("clientRequestId", requestId)
                    },
                )
            }
        // The notifier comes from the request's attributes, so it is null when none was attached;
        // the session-expired branch then skips notifying but still throws.
        val notifier = response.call.request.attributes.getOrNull(sessionExpiredNotifierAttributeKey)

        // A body that does not decode throws here, before any code is checked.
        val envelope = appJson.decodeFromString(
            ApiEnvelope.serializer(GroupBuyV1OrderDto.serializer()),
            response.bodyAsText(),
        )

        // SUCCESS_CODES is tested first, so a code in both sets counts as success; other codes
        // surface the server message only after toSafeUserMessage.
        when (envelope.code) {
            in SUCCESS_CODES -> {
                // A success code with null data still fails, reusing the envelope's code.
                val data = envelope.data ?: throw ApiBusinessException(envelope.code, "响应数据为空")
                data.toDomain()
            }
            in SESSION_EXPIRED_CODES -> {
                notifier?.onSessionExpired()
                throw SessionExpiredException(envelope.code, "登录状态已失效，请重新登录")
            }
            else -> throw ApiBusinessException(envelope.code, envelope.message.toSafeUserMessage())
        }
    }

    override suspend fun orders(page: Int, status: String): ApiResult<GroupBuyV1Page<GroupBuyV1Order>> = safeApiCall {
        val response =
            client.get("group-buy/orders") {
                parameter("page", page)
                // Page size is fixed at 20 and cannot be changed through this method.
                parameter("limit", 20)
                // A blank status, such as "" or "  ", sends no status parameter at all.
                if (status.isNotBlank()) {
                    parameter("status", status)
                }
            }
        val notifier = response.call.request.attributes.getOrNull(sessionExpiredNotifierAttributeKey)
        val envelope =
            appJson.decodeFromString(
                ApiEnvelope.serializer(GroupBuyV1PageDto.serializer(GroupBuyV1OrderDto.serializer())),
                response.bodyAsText(),
            )
        when (envelope.code) {
            in SUCCESS_CODES -> {
                val page = envelope.data ?: throw ApiBusinessException(envelope.code, "响应数据为空")
                // This local page shadows the parameter; each item is mapped to its domain form
                // and total is copied unchanged.
                GroupBuyV1Page(list = page.list.map { item -> item.toDomain() }, total = page.total)
            }
            in SESSION_EXPIRED_CODES -> {
                notifier?.onSessionExpired()
                throw SessionExpiredException(envelope.code, "登录状态已失效，请重新登录")
            }
            else -> throw ApiBusinessException(envelope.code, envelope.message.toSafeUserMessage())
        }
    }
}
