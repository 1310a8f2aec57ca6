/*
 * Fetches one article from article/info by id, decodes the body as an ApiEnvelope wrapping
 * ContentArticleDto, and turns the envelope code into a result or an exception. Success codes
 * return the data. Session-expired codes call the request's notifier and then throw
 * SessionExpiredException. Any other code throws ApiBusinessException with the server message.
 */
package com.garderex.userapp.data.remote.api

import com.garderex.userapp.core.network.ApiBusinessException
import com.garderex.userapp.core.network.ApiEnvelope
import com.garderex.userapp.core.network.SESSION_EXPIRED_CODES
import com.garderex.userapp.core.network.SUCCESS_CODES
import com.garderex.userapp.core.network.SessionExpiredException
import com.garderex.userapp.core.network.appJson
import com.garderex.userapp.core.network.sessionExpiredNotifierAttributeKey
import com.garderex.userapp.core.network.skipAuth
import com.garderex.userapp.core.util.toSafeUserMessage
import io.ktor.client.HttpClient
import io.ktor.client.request.get
import io.ktor.client.request.parameter
import io.ktor.client.statement.bodyAsText

class ContentArticleApi(
    private val client: HttpClient,
) {
    suspend fun detail(id: Long): ContentArticleDto {
        // A zero or negative id fails with IllegalArgumentException before any network call is
        // made.
        require(id > 0L)

        val response = client.get("article/info") {
            skipAuth()
            parameter("id", id)
        }
        // The body is read as text and decoded here, so any decoding failure propagates to the
        // caller.
        val envelope = appJson.decodeFromString(
            ApiEnvelope.serializer(ContentArticleDto.serializer()),
            response.bodyAsText(),
        )

        // A success code with null data still throws ApiBusinessException rather than returning.
        return when (envelope.code) {
            in SUCCESS_CODES -> envelope.data ?: throw ApiBusinessException(envelope.code, "响应数据为空")
            in SESSION_EXPIRED_CODES -> {
                // Let the notifier attached to the request react before the session error surfaces.
                response.call.request.attributes
                    .getOrNull(sessionExpiredNotifierAttributeKey)
                    ?.onSessionExpired()
                throw SessionExpiredException(envelope.code, "登录状态已失效，请重新登录")
            }
            else -> throw ApiBusinessException(envelope.code, envelope.message.toSafeUserMessage())
        }
    }
}
