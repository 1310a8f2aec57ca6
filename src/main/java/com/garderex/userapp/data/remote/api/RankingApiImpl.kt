/*
 * Fetches VIP ranking data (the current ranking, the top three and a paged list) through the
 * shared Ktor client. Every method follows the same path: it issues a GET, reads the
 * session-expired notifier from the request attributes, decodes the body text into an ApiEnvelope
 * with appJson, and then branches on the envelope code. A success code returns the payload. A
 * session-expired code notifies and then throws SessionExpiredException. Any other code throws
 * ApiBusinessException with a message sanitized by toSafeUserMessage.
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
import com.garderex.userapp.data.remote.dto.CurrentVIPRankingDto
import com.garderex.userapp.data.remote.dto.RankingListDataDto
import com.garderex.userapp.data.remote.dto.RankingUserDto

import io.ktor.client.HttpClient
import io.ktor.client.request.get
import io.ktor.client.request.parameter
import io.ktor.client.statement.bodyAsText

/**
 * Keeps no state besides the injected client, so the three calls are independent and can run in
 * any order.
 */
class RankingApiImpl(
    private val client: HttpClient
) : RankingApi {

    override suspend fun getCurrentRanking(): CurrentVIPRankingDto {
        val response = client.get("user/viptop/current")
        // getOrNull yields null when no notifier was attached to the request, in which case the
        // expired branch still throws but alerts nobody.
        val notifier = response.call.request.attributes.getOrNull(sessionExpiredNotifierAttributeKey)
        // A body that is not a valid envelope makes decodeFromString throw a serialization error
        // rather than one of the API exceptions below.
        val envelope = appJson.decodeFromString<ApiEnvelope<CurrentVIPRankingDto>>(response.bodyAsText())
        return when {
            envelope.code in SUCCESS_CODES -> {
                // A success code with null data is still treated as a business error, carrying the
                // success code.
                envelope.data ?: throw ApiBusinessException(envelope.code, "响应数据为空")
            }
            envelope.code in SESSION_EXPIRED_CODES -> {
                // The notifier fires before the throw, so expiry is reported even if the caller
                // catches the exception.
                notifier?.onSessionExpired()
                throw SessionExpiredException(envelope.code, "登录状态已失效，请重新登录")
            }
            else -> throw ApiBusinessException(
                envelope.code,
                envelope.message.toSafeUserMessage()
            )
        }
    }

    /**
     * Only null data fails here: an empty list under a success code is returned as is.
     */
    override suspend fun getTopThree(): List<RankingUserDto> {
        val response = client.get("user/viptop3")
        val notifier = response.call.request.attributes.getOrNull(sessionExpiredNotifierAttributeKey)
        val envelope = appJson.decodeFromString<ApiEnvelope<List<RankingUserDto>>>(response.bodyAsText())
        return when {
            envelope.code in SUCCESS_CODES -> {
                envelope.data ?: throw ApiBusinessException(envelope.code, "响应数据为空")
            }
            envelope.code in SESSION_EXPIRED_CODES -> {
                notifier?.onSessionExpired()
                throw SessionExpiredException(envelope.code, "登录状态已失效，请重新登录")
            }
            else -> throw ApiBusinessException(
                envelope.code,
                envelope.message.toSafeUserMessage()
            )
        }
    }

    /**
     * The page and limit values are sent unchecked as query parameters, so page=2 and limit=20
     * request user/viptop?page=2&limit=20.
     */
    override suspend fun getRankingList(page: Int, limit: Int): RankingListDataDto {
        val response = client.get("user/viptop") {
            parameter("page", page)
            parameter("limit", limit)
        }
        val notifier = response.call.request.attributes.getOrNull(sessionExpiredNotifierAttributeKey)
        val envelope = appJson.decodeFromString<ApiEnvelope<RankingListDataDto>>(response.bodyAsText())
        return when {
            envelope.code in SUCCESS_CODES -> {
                envelope.data ?: throw ApiBusinessException(envelope.code, "响应数据为空")
            }
            envelope.code in SESSION_EXPIRED_CODES -> {
                notifier?.onSessionExpired()
                throw SessionExpiredException(envelope.code, "登录状态已失效，请重新登录")
            }
            else -> throw ApiBusinessException(
                envelope.code,
                envelope.message.toSafeUserMessage()
            )
        }
    }
}
