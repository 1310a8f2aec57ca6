/*
 * Wraps the gold-bar cart endpoints on a shared Ktor HttpClient as suspend calls for listing,
 * adding, updating, deleting and clearing items. The write calls post a JSON body or a path id and
 * pass the response to checkEnvelope. The list call decodes the ApiEnvelope itself so it can
 * return the typed item list.
 */
package com.garderex.userapp.data.remote.api

import com.garderex.userapp.core.network.ApiBusinessException
import com.garderex.userapp.core.network.ApiEnvelope
import com.garderex.userapp.core.network.SessionExpiredException
import com.garderex.userapp.core.network.SESSION_EXPIRED_CODES
import com.garderex.userapp.core.network.SUCCESS_CODES
import com.garderex.userapp.core.network.appJson
import com.garderex.userapp.core.network.checkEnvelope
import com.garderex.userapp.core.network.sessionExpiredNotifierAttributeKey
import com.garderex.userapp.core.util.toSafeUserMessage
import com.garderex.userapp.data.remote.dto.GoldBarCartItemDto

import io.ktor.client.HttpClient
import io.ktor.client.request.get
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.contentType

import kotlinx.serialization.decodeFromString

class GoldBarCartApiImpl(private val client: HttpClient) : GoldBarCartApi {

    /**
     * Decodes the raw body text with appJson and branches on the envelope code: success codes
     * return the data, session-expired codes fire the notifier and then throw
     * SessionExpiredException, and any other code throws ApiBusinessException.
     */
    override suspend fun getList(): List<GoldBarCartItemDto> {
        val response = client.get("gold-bar/cart/list")
        // Notifier attached to the request by the client factory, if any
        val notifier = response.call.request.attributes.getOrNull(sessionExpiredNotifierAttributeKey)
        val text = response.bodyAsText()
        val envelope = appJson.decodeFromString<ApiEnvelope<List<GoldBarCartItemDto>>>(text)
        val code = envelope.code
        if (code in SUCCESS_CODES) {
            // A success code with null data counts as an error, not an empty cart.
            return envelope.data ?: throw ApiBusinessException(envelope.code, "响应数据为空")
        }
        if (code !in SESSION_EXPIRED_CODES) {
            // The server message goes through toSafeUserMessage before it reaches the exception.
            throw ApiBusinessException(envelope.code, envelope.message.toSafeUserMessage())
        }
        // The notifier fires before the throw, so it runs even if the caller catches the
        // exception; without a notifier this step is skipped.
        notifier?.onSessionExpired()
        throw SessionExpiredException(envelope.code, "登录状态已失效，请重新登录")
    }

    override suspend fun add(productId: Long, quantity: Int, deliveryType: Int) {
        client.post("gold-bar/cart/add") {
            contentType(ContentType.Application.Json)
            setBody(GoldBarCartAddRequest(productId, quantity, deliveryType))
        }.checkEnvelope()
    }

    override suspend fun update(id: Long, quantity: Int, deliveryType: Int) {
        client.post("gold-bar/cart/update") {
            contentType(ContentType.Application.Json)
            setBody(GoldBarCartUpdateRequest(id, quantity, deliveryType))
        }.checkEnvelope()
    }

    override suspend fun delete(id: Long) {
        // The item id is sent only in the path, with no request body.
        client.post("gold-bar/cart/delete/$id").checkEnvelope()
    }

    override suspend fun clear() {
        client.post("gold-bar/cart/clear").checkEnvelope()
    }
}
