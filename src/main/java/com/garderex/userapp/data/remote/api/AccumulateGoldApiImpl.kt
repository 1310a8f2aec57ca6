/*
 * Wraps the daily-accumulate endpoints. Every method sends one request, reads the body as text and
 * decodes it with appJson into an ApiEnvelope whose data type is chosen per call. It then branches
 * on envelope.code. A success code returns the data, or throws ApiBusinessException when data is
 * null. A session-expired code calls the notifier attached to the request and throws
 * SessionExpiredException. Any other code throws ApiBusinessException carrying the server message
 * run through toSafeUserMessage.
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
import io.ktor.client.HttpClient
import io.ktor.client.request.get
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.contentType
import kotlinx.serialization.builtins.serializer

/**
 * 天天攒金 Api 实现。
 */
class AccumulateGoldApiImpl(
    private val client: HttpClient,
) : AccumulateGoldApi {

    /**
     * type is placed directly into the path, so type 1 requests daily-accumulate/activity/1.
     */
    override suspend fun activity(type: Int): AccumulateGoldActivityDto {
        val httpResponse = client.get("daily-accumulate/activity/$type")
        // getOrNull returns null when no notifier was attached to the request; the expired branch
        // then only throws.
        val notifier = httpResponse.call.request.attributes.getOrNull(sessionExpiredNotifierAttributeKey)
        val body = httpResponse.bodyAsText()
        // A body that is not valid JSON or does not match the envelope shape makes
        // decodeFromString throw before any code is checked.
        val envelope = appJson.decodeFromString(ApiEnvelope.serializer(AccumulateGoldActivityDto.serializer()), body)
        return when (envelope.code) {
            in SUCCESS_CODES -> envelope.data ?: throw ApiBusinessException(envelope.code, "响应数据为空")
            in SESSION_EXPIRED_CODES -> {
                // The notifier runs before the throw, so it fires even when the caller catches the
                // exception.
                notifier?.onSessionExpired()
                throw SessionExpiredException(envelope.code, "登录状态已失效，请重新登录")
            }
            else -> throw ApiBusinessException(envelope.code, envelope.message.toSafeUserMessage())
        }
    }

    /**
     * Returns nothing: success only requires that data is present, and the string itself is
     * discarded.
     */
    override suspend fun exchange(request: AccumulateExchangeRequestDto) {
        val httpResponse = client.post("daily-accumulate/exchange") {
            contentType(ContentType.Application.Json)
            setBody(request)
        }
        val notifier = httpResponse.call.request.attributes.getOrNull(sessionExpiredNotifierAttributeKey)
        val body = httpResponse.bodyAsText()
        // data is decoded as String only so its presence can be tested; a non-string data value
        // fails decoding.
        val envelope = appJson.decodeFromString(ApiEnvelope.serializer(String.serializer()), body)
        when (envelope.code) {
            in SUCCESS_CODES -> {
                // 成功时仍要求 data 字段存在
                if (envelope.data == null) throw ApiBusinessException(envelope.code, "响应数据为空")
            }
            in SESSION_EXPIRED_CODES -> {
                notifier?.onSessionExpired()
                throw SessionExpiredException(envelope.code, "登录状态已失效，请重新登录")
            }
            else -> throw ApiBusinessException(envelope.code, envelope.message.toSafeUserMessage())
        }
    }

    /**
     * The draw sends a POST with no body, so nothing chooses the draw except the session on the
     * request.
     */
    override suspend fun luckyDraw(): AccumulateLuckyResultDto {
        val httpResponse = client.post("daily-accumulate/lucky-draw")
        val notifier = httpResponse.call.request.attributes.getOrNull(sessionExpiredNotifierAttributeKey)
        val body = httpResponse.bodyAsText()
        val envelope = appJson.decodeFromString(ApiEnvelope.serializer(AccumulateLuckyResultDto.serializer()), body)
        return when (envelope.code) {
            in SUCCESS_CODES -> envelope.data ?: throw ApiBusinessException(envelope.code, "响应数据为空")
            in SESSION_EXPIRED_CODES -> {
                notifier?.onSessionExpired()
                throw SessionExpiredException(envelope.code, "登录状态已失效，请重新登录")
            }
            else -> throw ApiBusinessException(envelope.code, envelope.message.toSafeUserMessage())
        }
    }

    /**
     * No paging arguments are sent, so which page comes back is left to the server.
     */
    override suspend fun exchangeRecords(): AccumulateExchangeRecordPageDto {
        val httpResponse = client.get("daily-accumulate/exchange/list")
        val notifier = httpResponse.call.request.attributes.getOrNull(sessionExpiredNotifierAttributeKey)
        val body = httpResponse.bodyAsText()
        val envelope = appJson.decodeFromString(ApiEnvelope.serializer(AccumulateExchangeRecordPageDto.serializer()), body)
        return when (envelope.code) {
            in SUCCESS_CODES -> envelope.data ?: throw ApiBusinessException(envelope.code, "响应数据为空")
            in SESSION_EXPIRED_CODES -> {
                notifier?.onSessionExpired()
                throw SessionExpiredException(envelope.code, "登录状态已失效，请重新登录")
            }
            else -> throw ApiBusinessException(envelope.code, envelope.message.toSafeUserMessage())
        }
    }

    /**
     * Follows the same flow as exchange: a JSON body is posted, and success requires a non-null
     * data string that is then ignored.
     */
    override suspend fun withdraw(request: AccumulateWithdrawRequestDto) {
        val httpResponse = client.post("daily-accumulate/withdraw") {
            contentType(ContentType.Application.Json)
            setBody(request)
        }
        val notifier = httpResponse.call.request.attributes.getOrNull(sessionExpiredNotifierAttributeKey)
        val body = httpResponse.bodyAsText()
        val envelope = appJson.decodeFromString(ApiEnvelope.serializer(String.serializer()), body)
        when (envelope.code) {
            in SUCCESS_CODES -> {
                // 成功时仍要求 data 字段存在
                if (envelope.data == null) throw ApiBusinessException(envelope.code, "响应数据为空")
            }
            in SESSION_EXPIRED_CODES -> {
                // As in the other methods, the notifier must be called before throwing, because
                // the exception leaves the method.
                notifier?.onSessionExpired()
                throw SessionExpiredException(envelope.code, "登录状态已失效，请重新登录")
            }
            else -> throw ApiBusinessException(envelope.code, envelope.message.toSafeUserMessage())
        }
    }
}
