/*
 * Calls the automated-order endpoints through a Ktor HttpClient and turns each JSON envelope into
 * a DTO or an exception. The two reads, list and balance, decode the envelope inline. A success
 * code returns its data. A session-expired code first calls the notifier attached to the request,
 * then throws SessionExpiredException. Any other code throws ApiBusinessException. The writes post
 * a JSON body and leave envelope checking to checkEnvelope.
 */
package com.garderex.userapp.data.remote.api

import com.garderex.userapp.core.network.ApiBusinessException
import com.garderex.userapp.core.network.ApiEnvelope
import com.garderex.userapp.core.network.SESSION_EXPIRED_CODES
import com.garderex.userapp.core.network.SUCCESS_CODES
import com.garderex.userapp.core.network.SessionExpiredException
import com.garderex.userapp.core.network.appJson
import com.garderex.userapp.core.network.checkEnvelope
import com.garderex.userapp.core.network.sessionExpiredNotifierAttributeKey
import com.garderex.userapp.core.util.toSafeUserMessage
import com.garderex.userapp.data.remote.dto.AutomatedBalanceDto
import com.garderex.userapp.data.remote.dto.AutomatedListDataDto

import io.ktor.client.HttpClient
import io.ktor.client.request.get
import io.ktor.client.request.parameter
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.contentType

class AutomatedApiImpl(
    private val client: HttpClient,
) : AutomatedApi {

    /**
     * All four filters go out as query parameters unchanged, so paging and filter ranges are
     * enforced only by the server.
     */
    override suspend fun getList(page: Int, limit: Int, metalType: Int, dealType: Int): AutomatedListDataDto {
        val response = client.get("automated/list") {
            parameter("page", page)
            parameter("limit", limit)
            parameter("metalType", metalType)
            parameter("dealType", dealType)
        }
        // getOrNull returns null when the request carries no notifier, and the notify step below
        // is then skipped.
        val notifier = response.call.request.attributes.getOrNull(sessionExpiredNotifierAttributeKey)
        val text = response.bodyAsText()
        // The body is read as text and decoded with appJson, so the envelope serializer has to be
        // given the list DTO serializer explicitly.
        val envelope = appJson.decodeFromString(ApiEnvelope.serializer(AutomatedListDataDto.serializer()), text)
        val code = envelope.code
        if (code in SUCCESS_CODES) {
            // A success code with a null data field still fails, as an ApiBusinessException
            // carrying that success code.
            return envelope.data
                ?: throw ApiBusinessException(envelope.code, "响应数据为空")
        }
        if (code !in SESSION_EXPIRED_CODES) {
            // For a code outside both sets, the server message is passed through toSafeUserMessage
            // before it reaches the caller.
            throw ApiBusinessException(envelope.code, envelope.message.toSafeUserMessage())
        }
        // Let the app react to the expired session before failing the call
        notifier?.onSessionExpired()
        throw SessionExpiredException(envelope.code, "登录状态已失效，请重新登录")
    }

    override suspend fun create(dealType: Int, metalType: Int, price: String, weight: String) {
        val response = client.post("automated/create") {
            contentType(ContentType.Application.Json)
            // The body is sent as JSON because the content type is set just above.
            setBody(
                AutomatedCreateRequest(
                    dealType = dealType,
                    metalType = metalType,
                    price = price,
                    weight = weight,
                )
            )
        }
        // create returns nothing, so a non-success envelope is reported only by the exception
        // checkEnvelope throws.
        response.checkEnvelope()
    }

    override suspend fun cancel(id: Long) {
        val response = client.post("automated/create") {
            contentType(ContentType.Application.Json)
            setBody(
                AutomatedCreateRequest(
                    id = id,
                    status = 0,
                )
            )
        }
        response.checkEnvelope()
    }

    override suspend fun getBalance(): AutomatedBalanceDto {
        val response = client.get("automated/yue")
        // This follows the same notify-then-throw flow as getList, but the request has no query
        // parameters.
        val notifier = response.call.request.attributes.getOrNull(sessionExpiredNotifierAttributeKey)
        val text = response.bodyAsText()
        val envelope = appJson.decodeFromString(ApiEnvelope.serializer(AutomatedBalanceDto.serializer()), text)
        val code = envelope.code
        if (code in SUCCESS_CODES) {
            return envelope.data
                ?: throw ApiBusinessException(envelope.code, "响应数据为空")
        }
        if (code !in SESSION_EXPIRED_CODES) {
            throw ApiBusinessException(envelope.code, envelope.message.toSafeUserMessage())
        }
        // Let the app react to the expired session before failing the call
        notifier?.onSessionExpired()
        throw SessionExpiredException(envelope.code, "登录状态已失效，请重新登录")
    }
}
