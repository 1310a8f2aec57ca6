/*
 * Calls the gold-alert endpoints through the injected HttpClient. Listing decodes the response
 * envelope itself. Create and delete pass their responses to checkEnvelope. The list call maps the
 * envelope code to one of three results: the page's list, a session-expired path that notifies a
 * listener stored on the request, or a business error.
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
import com.garderex.userapp.data.remote.dto.CreateGoldAlertRequest
import com.garderex.userapp.data.remote.dto.GoldAlertDto
import com.garderex.userapp.data.remote.dto.GoldAlertPageDto
import io.ktor.client.HttpClient
import io.ktor.client.request.get
import io.ktor.client.request.parameter
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.contentType

class AutoTradeApiImpl(
    private val client: HttpClient,
) : AutoTradeApi {

    override suspend fun getAlerts(userId: Long): List<GoldAlertDto> {
        val resp = client.get("goldwarning/list") {
            parameter("userId", userId)
            parameter("page", 1)
            // Only the first page of at most 100 alerts is requested, so alerts beyond that are
            // never returned.
            parameter("limit", 100)
        }
        // The notifier is an optional request attribute, so when it is absent the session-expired
        // branch still throws without notifying.
        val notifier = resp.call.request.attributes.getOrNull(sessionExpiredNotifierAttributeKey)
        val env = resp.bodyAsText()
            .let { appJson.decodeFromString(ApiEnvelope.serializer(GoldAlertPageDto.serializer()), it) }
        // A success code with null data throws instead of yielding an empty list, and unknown
        // codes surface the server message after toSafeUserMessage.
        return when (env.code) {
            in SUCCESS_CODES -> env.data?.list ?: throw ApiBusinessException(env.code, "响应数据为空")
            in SESSION_EXPIRED_CODES -> {
                notifier?.onSessionExpired()
                throw SessionExpiredException(env.code, "登录状态已失效，请重新登录")
            }
            else -> throw ApiBusinessException(env.code, env.message.toSafeUserMessage())
        }
    }

    override suspend fun createAlert(request: CreateGoldAlertRequest) {
        client.post("goldwarning/create") {
            contentType(ContentType.Application.Json)
            setBody(request)
        }.checkEnvelope()
    }

    override suspend fun deleteAlert(id: Long) {
        // Deletion is sent as a GET with the id as a query parameter.
        client.get("goldwarning/delete") {
            parameter("id", id)
        }.checkEnvelope()
    }
}
