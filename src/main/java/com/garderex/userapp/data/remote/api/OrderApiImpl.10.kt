/*
 * Calls the order after-sale endpoints through the injected HttpClient and turns each JSON
 * envelope into either an ItemAfterSaleRecordDto or a typed exception. Each method sends its
 * request, takes any session-expiry notifier stored on that request, decodes the body text with
 * appJson as an ApiEnvelope, then branches on the envelope code. Both methods repeat this
 * decode-and-branch sequence, so any change to envelope handling must be made in both.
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
import com.garderex.userapp.data.remote.dto.CreateItemAfterSaleRequest
import com.garderex.userapp.data.remote.dto.ItemAfterSaleRecordDto
import io.ktor.client.HttpClient
import io.ktor.client.request.get
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.contentType

class OrderApiImpl(
    private val client: HttpClient
) : OrderApi {

    override suspend fun getItemAfterSaleDetail(id: Long): ItemAfterSaleRecordDto {
        // GET order/item-aftersale/{id}
        val response = client.get("order/item-aftersale/$id")
        // getOrNull yields null when no notifier was attached to the request, and the expiry
        // branch then only throws.
        val notifier = response.call.request.attributes.getOrNull(sessionExpiredNotifierAttributeKey)
        val raw = response.bodyAsText()
        // A malformed body makes decodeFromString throw its own exception, which is not wrapped in
        // ApiBusinessException.
        val env = appJson.decodeFromString(
            ApiEnvelope.serializer(ItemAfterSaleRecordDto.serializer()),
            raw
        )
        // A code in neither set falls to the last branch, where the server message passes through
        // toSafeUserMessage before reaching the exception.
        return when {
            // A success code with null data is still a failure, and the exception carries that
            // success code.
            env.code in SUCCESS_CODES -> env.data ?: throw ApiBusinessException(env.code, "响应数据为空")
            env.code in SESSION_EXPIRED_CODES -> {
                // The notifier runs before the throw, so it is told of the expiry even if the
                // caller catches the exception.
                notifier?.onSessionExpired()
                throw SessionExpiredException(env.code, "登录状态已失效，请重新登录")
            }
            else -> throw ApiBusinessException(env.code, env.message.toSafeUserMessage())
        }
    }

    override suspend fun createItemAfterSale(request: CreateItemAfterSaleRequest): ItemAfterSaleRecordDto {
        // POST order/item-aftersale
        val response = client.post("order/item-aftersale") {
            // Marks the request body as JSON for the server.
            contentType(ContentType.Application.Json)
            setBody(request)
        }
        val notifier = response.call.request.attributes.getOrNull(sessionExpiredNotifierAttributeKey)
        val raw = response.bodyAsText()
        val env = appJson.decodeFromString(
            ApiEnvelope.serializer(ItemAfterSaleRecordDto.serializer()),
            raw
        )
        return when {
            env.code in SUCCESS_CODES -> env.data ?: throw ApiBusinessException(env.code, "响应数据为空")
            env.code in SESSION_EXPIRED_CODES -> {
                notifier?.onSessionExpired()
                throw SessionExpiredException(env.code, "登录状态已失效，请重新登录")
            }
            else -> throw ApiBusinessException(env.code, env.message.toSafeUserMessage())
        }
    }
}
