/*
 * Sends the settings requests through one shared Ktor client and turns each JSON reply envelope
 * into either a result or an exception. The three write calls pass the raw response to
 * checkEnvelope. The two reads decode the body themselves and branch on the envelope code. A
 * success code yields data. A session-expired code first alerts the notifier attached to the
 * request and then throws. Any other code throws a business error carrying the server message.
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
import com.garderex.userapp.core.network.skipAuth
import com.garderex.userapp.core.util.toSafeUserMessage
import com.garderex.userapp.data.remote.dto.AgreementDto
import com.garderex.userapp.data.remote.dto.CancelAccountRequest
import com.garderex.userapp.data.remote.dto.CustomerServiceTeamPageDto
import com.garderex.userapp.data.remote.dto.PasswordResetRequest
import com.garderex.userapp.data.remote.dto.PayPasswordUpdateRequest

import io.ktor.client.HttpClient
import io.ktor.client.request.get
import io.ktor.client.request.parameter
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.request.url
import io.ktor.client.statement.HttpResponse
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.contentType

/**
 * [SettingsApi] 的 Ktor 实现。
 *
 * - [resetLoginPassword]/[updatePayPassword]/[cancelAccount] 用 `checkEnvelope`：只看外层 code，data 丢弃。
 * - [getAgreement] 直署 `ApiEnvelope<AgreementDto>` 解 `data` 字段。
 * - [getCustomerServiceTeams] 直署 `ApiEnvelope<CustomerServiceTeamPageDto>` 解 `data` 分页壳。
 */
class SettingsApiImpl(
    private val client: HttpClient,
) : SettingsApi {

    override suspend fun resetLoginPassword(
        account: String,
        password: String,
        captcha: String,
    ) {
        // Marked with skipAuth, unlike updatePayPassword and cancelAccount. Account, password and
        // captcha travel together as one JSON body.
        client.post("register/reset") {
            skipAuth()
            contentType(ContentType.Application.Json)
            setBody(PasswordResetRequest(account = account, password = password, captcha = captcha))
        }
            .checkEnvelope()
    }

    override suspend fun updatePayPassword(account: String, payPassword: String) {
        client.post("register/payPassword") {
            contentType(ContentType.Application.Json)
            setBody(PayPasswordUpdateRequest(account = account, payPassword = payPassword))
        }
            .checkEnvelope()
    }

    override suspend fun getAgreement(name: String): AgreementDto {
        // Marked with skipAuth, and the agreement name goes as the "name" query parameter.
        val response: HttpResponse = client.get("agreement/getone") {
            skipAuth()
            parameter("name", name)
        }
        // The notifier comes from the attributes of the request that produced this response.
        // Because getOrNull may return null, an expired session can throw without anyone being
        // notified.
        val notifier = response.call.request.attributes.getOrNull(sessionExpiredNotifierAttributeKey)
        // The whole body is read as text first, so malformed JSON makes decodeFromString throw
        // before any code is checked. SUCCESS_CODES is tested before SESSION_EXPIRED_CODES, so a
        // code found in both counts as success. A success code with null data still fails, as an
        // ApiBusinessException that keeps that same code.
        return appJson.decodeFromString(
            ApiEnvelope.serializer(AgreementDto.serializer()),
            response.bodyAsText(),
        )
            .let { envelope ->
                when (envelope.code) {
                    in SUCCESS_CODES -> envelope.data
                        ?: throw ApiBusinessException(code = envelope.code, message = "响应数据为空")
                    in SESSION_EXPIRED_CODES -> {
                        // The notifier runs before the throw, so it is alerted even when a caller
                        // catches the exception.
                        notifier?.onSessionExpired()
                        throw SessionExpiredException(code = envelope.code, message = "登录状态已失效，请重新登录")
                    }
                    else -> throw ApiBusinessException(
                        code = envelope.code,
                        message = envelope.message.toSafeUserMessage(),
                    )
                }
            }
    }

    override suspend fun getCustomerServiceTeams(page: Int, limit: Int): CustomerServiceTeamPageDto {
        // No skipAuth here. page and limit are forwarded unchecked as query parameters.
        val response: HttpResponse = client.get("im/team/list") {
            parameter("page", page)
            parameter("limit", limit)
        }
        val notifier = response.call.request.attributes.getOrNull(sessionExpiredNotifierAttributeKey)
        // Decoding and code handling match getAgreement, except that data is the paging wrapper
        // for the team list.
        return appJson.decodeFromString(
            ApiEnvelope.serializer(CustomerServiceTeamPageDto.serializer()),
            response.bodyAsText(),
        )
            .let { envelope ->
                when (envelope.code) {
                    in SUCCESS_CODES -> envelope.data
                        ?: throw ApiBusinessException(code = envelope.code, message = "响应数据为空")
                    in SESSION_EXPIRED_CODES -> {
                        notifier?.onSessionExpired()
                        throw SessionExpiredException(code = envelope.code, message = "登录状态已失效，请重新登录")
                    }
                    else -> throw ApiBusinessException(
                        code = envelope.code,
                        message = envelope.message.toSafeUserMessage(),
                    )
                }
            }
    }

    /**
     * The request object is handed to setBody as it is.
     */
    override suspend fun cancelAccount(request: CancelAccountRequest) {
        client.post("user/edit") {
            contentType(ContentType.Application.Json)
            setBody(request)
        }
            .checkEnvelope()
    }
}
