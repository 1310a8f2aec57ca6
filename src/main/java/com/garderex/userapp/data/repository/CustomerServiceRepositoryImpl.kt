/*
 * Fetches the customer-service consultation hours inside safeApiCall and decodes the response body
 * as an ApiEnvelope of HoursDto. A success code maps the DTO into ConsultationHours. A
 * session-expired code first notifies the listener attached to the request, then throws
 * SessionExpiredException. Any other code throws ApiBusinessException with the server message
 * passed through toSafeUserMessage.
 */
package com.garderex.userapp.data.repository

import com.garderex.userapp.core.network.ApiBusinessException
import com.garderex.userapp.core.network.ApiEnvelope
import com.garderex.userapp.core.network.ApiResult
import com.garderex.userapp.core.network.SESSION_EXPIRED_CODES
import com.garderex.userapp.core.network.SUCCESS_CODES
import com.garderex.userapp.core.network.SessionExpiredException
import com.garderex.userapp.core.network.appJson
import com.garderex.userapp.core.network.safeApiCall
import com.garderex.userapp.core.network.sessionExpiredNotifierAttributeKey
import com.garderex.userapp.core.util.toSafeUserMessage
import com.garderex.userapp.domain.repository.ConsultationHours
import com.garderex.userapp.domain.repository.ConsultationInterval

import io.ktor.client.HttpClient
import io.ktor.client.request.get
import io.ktor.client.statement.bodyAsText

/** 读取客服咨询时段，会话失效时通知登录状态监听方。 */
suspend fun loadConsultationHours(client: HttpClient): ApiResult<ConsultationHours> = safeApiCall {
    val response = client.get("im/cs/hours")
    // The notifier is optional. When the request carries no such attribute, an expired session
    // only throws.
    val notifier = response.call.request.attributes
        .getOrNull(sessionExpiredNotifierAttributeKey)
    val envelope = appJson.decodeFromString(ApiEnvelope.serializer(HoursDto.serializer()), response.bodyAsText())
    when (envelope.code) {
        in SUCCESS_CODES -> {
            // A success code with null data is still treated as a business error, reported under
            // the same code.
            val dto = envelope.data ?: throw ApiBusinessException(envelope.code, "响应数据为空")
            ConsultationHours(
                configured = dto.configured,
                allDay = dto.allDay,
                intervals = dto.intervals.map { ConsultationInterval(it.start, it.end) },
                serverTime = dto.serverTime,
            )
        }
        in SESSION_EXPIRED_CODES -> {
            // The notification happens before the throw because the exception ends the block, and
            // nothing after it would run.
            notifier?.onSessionExpired()
            throw SessionExpiredException(envelope.code, "登录状态已失效，请重新登录")
        }
        else -> throw ApiBusinessException(envelope.code, envelope.message.toSafeUserMessage())
    }
}
