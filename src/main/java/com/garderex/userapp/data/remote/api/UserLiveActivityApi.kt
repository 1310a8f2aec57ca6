/*
 * Fetches one page of a user's live-room activity over Ktor and unwraps the response envelope
 * itself. The body is read as text and decoded into an ApiEnvelope. Its code is then checked
 * against the success and session-expiry sets before any data is returned.
 */
package com.garderex.userapp.data.remote.api

import com.garderex.userapp.core.network.ApiBusinessException
import com.garderex.userapp.core.network.ApiEnvelope
import com.garderex.userapp.core.network.AppJson
import com.garderex.userapp.core.network.SESSION_EXPIRED_CODES
import com.garderex.userapp.core.network.SUCCESS_CODES
import com.garderex.userapp.core.network.SessionExpiredException
import com.garderex.userapp.core.network.SessionExpiredNotifierAttributeKey
import com.garderex.userapp.core.util.toSafeUserMessage
import com.garderex.userapp.data.remote.dto.UserLiveActivityDto
import io.ktor.client.HttpClient
import io.ktor.client.request.get
import io.ktor.client.request.parameter
import io.ktor.client.statement.bodyAsText

class UserLiveActivityApi(
    private val client: HttpClient
) {
    suspend fun getActivity(userId: Long, page: Int, limit: Int): com.garderex.userapp.data.remote.dto.UserLiveActivityDto {
        val response = client.get("user/live/$userId/rooms") {
            parameter("page", page)
            parameter("limit", limit)
        }
        val envelope = AppJson.decodeFromString(
            ApiEnvelope.serializer(UserLiveActivityDto.serializer()),
            response.bodyAsText()
        )
        // Non-success codes are split: expiry codes end the session, and all others carry the
        // server message through toSafeUserMessage.
        if (envelope.code !in SUCCESS_CODES) {
            if (envelope.code in SESSION_EXPIRED_CODES) {
                // The notifier is read from the request's attributes, so it runs only if one was
                // attached, but the exception is thrown either way.
                response.call.request.attributes
                    .getOrNull(SessionExpiredNotifierAttributeKey)
                    ?.onSessionExpired()
                throw SessionExpiredException(envelope.code, "登录状态已失效，请重新登录")
            }
            throw ApiBusinessException(envelope.code, envelope.message.toSafeUserMessage())
        }
        // A success code with null data still fails, as a business error.
        return envelope.data ?: throw ApiBusinessException(envelope.code, "响应数据为空")
    }
}
