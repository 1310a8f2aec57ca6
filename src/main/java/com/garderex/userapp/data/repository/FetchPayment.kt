/*
 * Loads a group-buy v1 payment by its number, or closes it through a POST carrying an empty JSON
 * body, then decodes the shared response envelope and acts on its code. Success codes yield the
 * domain model. Session-expired codes alert the notifier attached to the request, then throw. Any
 * other code throws a business error with a sanitized message. It runs as an extension on
 * GroupBuyV1RepositoryImpl and uses that class's client.
 */
package com.garderex.userapp.data.repository

import com.garderex.userapp.core.network.ApiBusinessException
import com.garderex.userapp.core.network.ApiEnvelope
import com.garderex.userapp.core.network.SESSION_EXPIRED_CODES
import com.garderex.userapp.core.network.SUCCESS_CODES
import com.garderex.userapp.core.network.SessionExpiredException
import com.garderex.userapp.core.network.appJson
import com.garderex.userapp.core.network.sessionExpiredNotifierAttributeKey
import com.garderex.userapp.core.util.toSafeUserMessage
import com.garderex.userapp.data.remote.dto.GroupBuyV1PaymentDto
import com.garderex.userapp.domain.model.GroupBuyV1Payment

import io.ktor.client.request.get
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.statement.HttpResponse
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.contentType
import io.ktor.http.encodeURLParameter

import kotlinx.serialization.json.buildJsonObject

/**
 * 拉 v1 接口取支付数据。[close]=false 走 GET，[close]=true 走 POST `/close`。
 */
internal suspend fun GroupBuyV1RepositoryImpl.fetchPayment(
    no: String,
    close: Boolean,
): GroupBuyV1Payment {
    // Encoding keeps a number containing characters such as '/' or '?' inside a single path
    // segment.
    val encodedNo = no.encodeURLParameter()
    val path = "group-buy/payments/$encodedNo"
    val response: HttpResponse = if (close) {
        client.post("$path/close") {
            contentType(ContentType.Application.Json)
            // Sends an empty JSON object ({}) so the body matches the declared content type.
            setBody(buildJsonObject { })
        }
    } else {
        client.get(path)
    }
    // A missing attribute gives null, so an expired session then only throws.
    val notifier = response.call.request.attributes.getOrNull(sessionExpiredNotifierAttributeKey)
    val raw = response.bodyAsText()
    val envelope = appJson.decodeFromString(
        ApiEnvelope.serializer(GroupBuyV1PaymentDto.serializer()),
        raw,
    )
    when (envelope.code) {
        in SUCCESS_CODES -> {
            // A success code with null data is still treated as a failure.
            val data = envelope.data
                ?: throw ApiBusinessException(envelope.code, "响应数据为空")
            return data.toDomain()
        }
        in SESSION_EXPIRED_CODES -> {
            // Notifying first lets listeners react even though the caller receives the exception.
            notifier?.onSessionExpired()
            throw SessionExpiredException(envelope.code, "登录状态已失效，请重新登录")
        }
        else -> throw ApiBusinessException(
            envelope.code,
            envelope.message.toSafeUserMessage(),
        )
    }
}
