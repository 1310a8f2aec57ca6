/*
 * Fetches the profile display configuration without auth and decodes the raw body as an
 * ApiEnvelope. It then maps the envelope into ProfileDisplaySettings, with safeApiCall wrapping
 * the outcome as an ApiResult. The envelope code picks the branch: success codes require data,
 * session-expired codes notify and throw, and any other code throws a business exception with a
 * sanitised message.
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
import com.garderex.userapp.core.network.skipAuth
import com.garderex.userapp.core.util.toSafeUserMessage
import com.garderex.userapp.domain.model.ProfileDisplaySettings
import io.ktor.client.HttpClient
import io.ktor.client.request.request
import io.ktor.client.statement.bodyAsText
import io.ktor.http.HttpMethod

suspend fun loadProfileDisplaySettings(client: HttpClient): ApiResult<ProfileDisplaySettings> = safeApiCall {
    val response = client.request("profile/display-config") {
        skipAuth()
        method = HttpMethod.Get
    }
    // The notifier is read from the request attributes so the session-expired branch can signal
    // it; when none was attached it is null and only the exception is thrown.
    val notifier = response.call.request.attributes.getOrNull(sessionExpiredNotifierAttributeKey)
    // The body is read as text and decoded here, so a body that is not a valid envelope throws
    // from this decode inside safeApiCall.
    val envelope = appJson.decodeFromString<ApiEnvelope<ProfileDisplaySettingsDto>>(response.bodyAsText())
    when {
        envelope.code in SUCCESS_CODES -> {
            // A success code with null data is still treated as a business failure.
            val data = envelope.data ?: throw ApiBusinessException(envelope.code, "响应数据为空")
            ProfileDisplaySettings(showLevel = data.showLevel, showMedals = data.showMedals)
        }
        envelope.code in SESSION_EXPIRED_CODES -> {
            // The notifier fires before the throw, so expiry is reported even though the caller
            // only sees the exception.
            notifier?.onSessionExpired()
            throw SessionExpiredException(envelope.code, "登录状态已失效，请重新登录")
        }
        else -> throw ApiBusinessException(envelope.code, envelope.message.toSafeUserMessage())
    }
}
