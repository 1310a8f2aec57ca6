/*
 * Posts an integral deduction preview request as JSON and decodes the reply text into an
 * ApiEnvelope around IntegralDeductionPreviewDto. The envelope code then decides between returning
 * the data and throwing. A session-expired code also triggers any notifier stored in the request
 * attributes.
 */
package com.garderex.userapp.data.remote.api

import com.garderex.userapp.core.network.ApiBusinessException
import com.garderex.userapp.core.network.ApiEnvelope
import com.garderex.userapp.core.network.SUCCESS_CODES
import com.garderex.userapp.core.network.SESSION_EXPIRED_CODES
import com.garderex.userapp.core.network.SessionExpiredException
import com.garderex.userapp.core.network.appJson
import com.garderex.userapp.core.network.sessionExpiredNotifierAttributeKey
import com.garderex.userapp.core.util.toSafeUserMessage
import com.garderex.userapp.data.remote.dto.IntegralDeductionPreviewDto
import com.garderex.userapp.data.remote.dto.IntegralDeductionPreviewRequest

import io.ktor.client.HttpClient
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.contentType

class IntegralDeductionApiImpl(
    private val client: HttpClient,
) : IntegralDeductionApi {

    override suspend fun preview(request: IntegralDeductionPreviewRequest): IntegralDeductionPreviewDto {
        val response = client.post("user/integral/deduction/preview") {
            contentType(ContentType.Application.Json)
            setBody(request)
        }
        // getOrNull yields null when no notifier was attached, and the session-expired branch then
        // only throws.
        val notifier = response.call.request.attributes.getOrNull(sessionExpiredNotifierAttributeKey)
        val body = response.bodyAsText()
        val envelope = appJson.decodeFromString(ApiEnvelope.serializer(IntegralDeductionPreviewDto.serializer()), body)
        // Codes are tested in order, so a code listed in both sets counts as success. All other
        // codes become business errors, with the server message passed through toSafeUserMessage.
        when {
            // A success code with null data still fails, as an ApiBusinessException carrying that
            // success code.
            envelope.code in SUCCESS_CODES -> return envelope.data ?: throw ApiBusinessException(envelope.code, "响应数据为空")
            envelope.code in SESSION_EXPIRED_CODES -> {
                notifier?.onSessionExpired()
                throw SessionExpiredException(envelope.code, "登录状态已失效，请重新登录")
            }
            else -> throw ApiBusinessException(envelope.code, envelope.message.toSafeUserMessage())
        }
    }
}
