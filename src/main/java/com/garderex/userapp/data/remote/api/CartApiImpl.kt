/*
 * Wraps the cart endpoints of the remote API on a shared Ktor HttpClient, using relative paths.
 * The two reads decode the JSON envelope inline, and its code alone picks the outcome: a success
 * code returns the data, a session-expired code first notifies the handler attached to the
 * request, then throws SessionExpiredException, and any other code throws ApiBusinessException.
 * The three writes send JSON or form bodies and hand the response to checkEnvelope.
 */
package com.garderex.userapp.data.remote.api

import com.garderex.userapp.core.network.ApiBusinessException
import com.garderex.userapp.core.network.ApiEnvelope
import com.garderex.userapp.core.network.SUCCESS_CODES
import com.garderex.userapp.core.network.SESSION_EXPIRED_CODES
import com.garderex.userapp.core.network.appJson
import com.garderex.userapp.core.network.checkEnvelope
import com.garderex.userapp.core.network.sessionExpiredNotifierAttributeKey
import com.garderex.userapp.core.network.SessionExpiredException
import com.garderex.userapp.core.util.toSafeUserMessage
import com.garderex.userapp.data.remote.dto.CartAddRequest
import com.garderex.userapp.data.remote.dto.CartListDataDto
import com.garderex.userapp.domain.model.validatedLiveSourceOrNull

import io.ktor.client.HttpClient
import io.ktor.client.request.get
import io.ktor.client.request.parameter
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.request.forms.submitForm
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.Parameters
import io.ktor.http.contentType

import kotlinx.serialization.decodeFromString

/**
 * appApiVersion is sent only with add-to-cart requests, as a query parameter.
 */
class CartApiImpl(
    private val client: HttpClient,
    private val appApiVersion: String
) : CartApi {

    override suspend fun getCartList(
        isValid: Boolean,
        page: Int,
        limit: Int
    ): CartListDataDto {
        val response = client.get("cart/list") {
            parameter("isValid", isValid)
            parameter("page", page)
            parameter("limit", limit)
        }
        // The notifier comes from the sent request's attributes and may be absent, so the later
        // call is null-safe.
        val notifier = response.call.request.attributes.getOrNull(sessionExpiredNotifierAttributeKey)
        // The body is decoded whatever the HTTP status. A body that is not valid envelope JSON
        // fails here with a serialization exception.
        val envelope = appJson.decodeFromString<ApiEnvelope<CartListDataDto>>(response.bodyAsText())
        val code = envelope.code
        if (code in SUCCESS_CODES) {
            // A success code with null data counts as a business error rather than an empty list.
            return envelope.data ?: throw ApiBusinessException(envelope.code, "响应数据为空")
        }
        // Success is tested first, so a code found in both sets is treated as success.
        if (code !in SESSION_EXPIRED_CODES) {
            throw ApiBusinessException(envelope.code, envelope.message.toSafeUserMessage())
        }
        // Let the session owner react before the caller sees the failure
        notifier?.onSessionExpired()
        throw SessionExpiredException(envelope.code, "登录状态已失效，请重新登录")
    }

    override suspend fun getCartCount(numType: Boolean, type: Int): Int {
        val response = client.get("cart/count") {
            parameter("numType", numType)
            parameter("type", type)
        }
        val notifier = response.call.request.attributes.getOrNull(sessionExpiredNotifierAttributeKey)
        // Same envelope rules as the list call. A success envelope without a number throws instead
        // of returning zero.
        val envelope = appJson.decodeFromString<ApiEnvelope<Int>>(response.bodyAsText())
        val code = envelope.code
        if (code in SUCCESS_CODES) {
            return envelope.data ?: throw ApiBusinessException(envelope.code, "响应数据为空")
        }
        if (code !in SESSION_EXPIRED_CODES) {
            throw ApiBusinessException(envelope.code, envelope.message.toSafeUserMessage())
        }
        // Let the session owner react before the caller sees the failure
        notifier?.onSessionExpired()
        throw SessionExpiredException(envelope.code, "登录状态已失效，请重新登录")
    }

    override suspend fun addToCart(
        productId: Long,
        quantity: Int,
        productAttrUnique: Long?,
        liveRoomId: Long?,
        liveSessionId: Long?
    ) {
        // The live-room and session ids are sent only as the validated pair. When that call
        // returns null, both fields go out null.
        val source = validatedLiveSourceOrNull(liveRoomId, liveSessionId)
        client.post("cart/save") {
            parameter("version", appApiVersion)
            contentType(ContentType.Application.Json)
            setBody(
                CartAddRequest(
                    productId = productId,
                    cartNum = quantity,
                    productAttrUnique = (productAttrUnique ?: productId).toString(),
                    liveRoomId = source?.roomId,
                    liveSessionId = source?.sessionId
                )
            )
        }.checkEnvelope()
    }

    /**
     * This sends a form-encoded body, with id and number as decimal strings.
     */
    override suspend fun changeCartNum(cartId: Long, number: Int) {
        client.submitForm(
            url = "cart/num",
            formParameters = Parameters.build {
                append("id", cartId.toString())
                append("number", number.toString())
            }
        ).checkEnvelope()
    }

    override suspend fun deleteCartItems(ids: List<Long>) {
        client.submitForm(
            url = "cart/delete",
            formParameters = Parameters.build {
                // Ids are sent as one comma-separated value
                append("ids", ids.joinToString(","))
            }
        ).checkEnvelope()
    }
}
