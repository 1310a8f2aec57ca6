/*
 * Implements the group-buy repository over a Ktor HttpClient, and wraps each request in
 * safeApiCall, which yields the ApiResult. Both methods decode the body as an ApiEnvelope and
 * check its code. A code outside SUCCESS_CODES is a failure: session-expired codes first notify
 * through the request attribute and then throw SessionExpiredException, and all other codes throw
 * ApiBusinessException. A null data payload is rejected before the DTOs are mapped to domain
 * models.
 */
package com.garderex.userapp.data.repository

import com.garderex.userapp.core.network.ApiBusinessException
import com.garderex.userapp.core.network.ApiEnvelope
import com.garderex.userapp.core.network.ApiResult
import com.garderex.userapp.core.network.AppJson
import com.garderex.userapp.core.network.SESSION_EXPIRED_CODES
import com.garderex.userapp.core.network.SUCCESS_CODES
import com.garderex.userapp.core.network.SessionExpiredException
import com.garderex.userapp.core.network.SessionExpiredNotifierAttributeKey
import com.garderex.userapp.core.network.safeApiCall
import com.garderex.userapp.core.util.toSafeUserMessage
import com.garderex.userapp.data.remote.dto.GroupBuyV1AddressDto
import com.garderex.userapp.data.remote.dto.GroupBuyV1OrderDto
import com.garderex.userapp.data.remote.dto.GroupBuyV1PageDto
import com.garderex.userapp.domain.model.GroupBuyV1Address
import com.garderex.userapp.domain.model.GroupBuyV1Order
import com.garderex.userapp.domain.repository.GroupBuyV1Repository

import io.ktor.client.HttpClient
import io.ktor.client.request.get
import io.ktor.client.request.parameter
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.contentType

import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

class GroupBuyV1RepositoryImpl(
    private val client: HttpClient,
) : GroupBuyV1Repository {
    /**
     * Posts quantity and version as a JSON object to the order's quantity path and returns the
     * updated order mapped from the response.
     */
    override suspend fun changeQuantity(no: String, quantity: Int, version: Int): ApiResult<GroupBuyV1Order> = safeApiCall {
        val body: JsonObject = buildJsonObject {
            put("quantity", quantity)
            put("version", version)
        }
        val response = client.post("${orderUrl(no)}/quantity") {
            contentType(ContentType.Application.Json)
            setBody(body)
        }
        // The notifier is read from the request attributes; getOrNull gives null when none was
        // attached, and then the session-expired branch only throws.
        val notifier = response.call.request.attributes.getOrNull(SessionExpiredNotifierAttributeKey)
        val envelope = AppJson.decodeFromString<ApiEnvelope<GroupBuyV1OrderDto>>(response.bodyAsText())
        // The business error message passes through toSafeUserMessage, while the session-expired
        // case always uses its own fixed message.
        if (envelope.code !in SUCCESS_CODES) {
            if (envelope.code !in SESSION_EXPIRED_CODES) {
                throw ApiBusinessException(envelope.code, envelope.message.toSafeUserMessage())
            }
            notifier?.onSessionExpired()
            throw SessionExpiredException(
                envelope.code,
                "\u767b\u5f55\u72b6\u6001\u5df2\u5931\u6548\uff0c\u8bf7\u91cd\u65b0\u767b\u5f55",
            )
        }
        // A success code with null data still fails, and the failure keeps the envelope's success
        // code.
        val data = envelope.data
            ?: throw ApiBusinessException(envelope.code, "\u54cd\u5e94\u6570\u636e\u4e3a\u7a7a")
        data.toDomain()
    }

    /**
     * Collects every address by walking pages of up to 100 items into one list.
     */
    override suspend fun addresses(): ApiResult<List<GroupBuyV1Address>> = safeApiCall {
        val items = mutableListOf<GroupBuyV1Address>()
        var page = 1
        // Load pages until an empty page arrives or all reported addresses are collected.
        while (true) {
            val response = client.get("address/list") {
                // The post-increment sends the current page and then advances it, so requests go
                // out as page 1, 2, 3 and so on.
                parameter("page", page++)
                parameter("limit", 100)
            }
            val notifier = response.call.request.attributes.getOrNull(SessionExpiredNotifierAttributeKey)
            val envelope = AppJson.decodeFromString<ApiEnvelope<GroupBuyV1PageDto<GroupBuyV1AddressDto>>>(
                response.bodyAsText(),
            )
            if (envelope.code !in SUCCESS_CODES) {
                if (envelope.code !in SESSION_EXPIRED_CODES) {
                    throw ApiBusinessException(envelope.code, envelope.message.toSafeUserMessage())
                }
                notifier?.onSessionExpired()
                throw SessionExpiredException(
                    envelope.code,
                    "\u767b\u5f55\u72b6\u6001\u5df2\u5931\u6548\uff0c\u8bf7\u91cd\u65b0\u767b\u5f55",
                )
            }
            val data = envelope.data
                ?: throw ApiBusinessException(envelope.code, "\u54cd\u5e94\u6570\u636e\u4e3a\u7a7a")
            items += data.list.map { it.toDomain() }
            // With total 250, pages of 100, 100 and 50 bring items to 250 and the loop stops. The
            // empty-page check ends the loop when the server reports a total larger than it
            // actually returns.
            if (data.list.isEmpty() || items.size >= data.total) break
        }
        // toList hands back a read-only copy rather than the mutable accumulator.
        items.toList()
    }
}
