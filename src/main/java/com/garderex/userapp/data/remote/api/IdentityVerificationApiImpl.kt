/*
 * Calls three identity-verification endpoints with Ktor, each by POSTing a JSON body. records and
 * recognize decode the response text into an ApiEnvelope themselves. On a success code they return
 * its data. On a session-expired code they first invoke the notifier that the client stored in the
 * request attributes, then throw SessionExpiredException. Any other code becomes
 * ApiBusinessException carrying a sanitized server message. submit hands the response to
 * checkEnvelope and returns nothing.
 */
package com.garderex.userapp.data.remote.api

import com.garderex.userapp.core.network.ApiBusinessException
import com.garderex.userapp.core.network.ApiEnvelope
import com.garderex.userapp.core.network.SUCCESS_CODES
import com.garderex.userapp.core.network.SESSION_EXPIRED_CODES
import com.garderex.userapp.core.network.SessionExpiredException
import com.garderex.userapp.core.network.appJson
import com.garderex.userapp.core.network.checkEnvelope
import com.garderex.userapp.core.network.sessionExpiredNotifierAttributeKey
import com.garderex.userapp.core.util.toSafeUserMessage
import com.garderex.userapp.data.remote.dto.IdentityOcrRequestDto
import com.garderex.userapp.data.remote.dto.IdentityOcrResultDto
import com.garderex.userapp.data.remote.dto.IdentityVerificationPageDto
import com.garderex.userapp.data.remote.dto.IdentityVerificationSubmitDto

import io.ktor.client.HttpClient
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.contentType

import kotlinx.serialization.decodeFromString
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject

class IdentityVerificationApiImpl(
    private val client: HttpClient,
) : IdentityVerificationApi {

    override suspend fun records(uid: Long): IdentityVerificationPageDto {
        val response = client.post("faceVerify/list") {
            contentType(ContentType.Application.Json)
            // The body is built inline as a JsonObject rather than a DTO, so uid 42 is sent as the
            // JSON number {"uid":42}.
            setBody(buildJsonObject { put("uid", JsonPrimitive(uid)) })
        }
        // Notifier attached to the request by the client, if any
        val notifier = response.call.request.attributes.getOrNull(sessionExpiredNotifierAttributeKey)

        // The whole body is decoded before the code is inspected, so text that is not a valid
        // envelope fails with a serialization exception rather than a business error.
        val envelope = appJson.decodeFromString<ApiEnvelope<IdentityVerificationPageDto>>(response.bodyAsText())
        // A success code whose data is null is still a failure, reported with the same code.
        when (envelope.code) {
            in SUCCESS_CODES -> return envelope.data ?: throw ApiBusinessException(envelope.code, "响应数据为空")
            in SESSION_EXPIRED_CODES -> {
                // The notifier is optional; when none was attached, the thrown exception is the
                // only signal of expiry.
                notifier?.onSessionExpired()
                throw SessionExpiredException(envelope.code, "登录状态已失效，请重新登录")
            }
            else -> throw ApiBusinessException(envelope.code, envelope.message.toSafeUserMessage())
        }
    }

    override suspend fun recognize(frontUrl: String, backUrl: String): IdentityOcrResultDto {
        val response = client.post("esign/ocr/idcard") {
            contentType(ContentType.Application.Json)
            // The front (portrait) side is the info image, the back the emblem image.
            setBody(IdentityOcrRequestDto(infoImg = frontUrl, emblemImg = backUrl))
        }
        // Notifier attached to the request by the client, if any
        val notifier = response.call.request.attributes.getOrNull(sessionExpiredNotifierAttributeKey)

        val envelope = appJson.decodeFromString<ApiEnvelope<IdentityOcrResultDto>>(response.bodyAsText())
        when (envelope.code) {
            in SUCCESS_CODES -> return envelope.data ?: throw ApiBusinessException(envelope.code, "响应数据为空")
            in SESSION_EXPIRED_CODES -> {
                notifier?.onSessionExpired()
                throw SessionExpiredException(envelope.code, "登录状态已失效，请重新登录")
            }
            else -> throw ApiBusinessException(envelope.code, envelope.message.toSafeUserMessage())
        }
    }

    /**
     * No payload is read from this response.
     */
    override suspend fun submit(request: IdentityVerificationSubmitDto) {
        client.post("faceVerify/hminit") {
            contentType(ContentType.Application.Json)
            setBody(request)
        }.checkEnvelope()
    }
}
