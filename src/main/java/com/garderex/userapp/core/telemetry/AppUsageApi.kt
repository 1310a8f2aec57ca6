/*
 * Reports app usage to the server through two JSON POSTs under the given endpoint prefix: context
 * sends a UsageDevice and returns the server's contextId, and report sends a list of UsageSegment
 * rows wrapped in a UsageBatch. Both skip the app's usual auth header, attach the caller's token
 * only when it is non-null, and cap each call at 5 s overall and 2 s to connect. context decodes
 * and checks the response envelope itself, while report hands that check to checkEnvelope.
 */
package com.garderex.userapp.core.telemetry

import com.garderex.userapp.core.network.ApiBusinessException
import com.garderex.userapp.core.network.ApiEnvelope
import com.garderex.userapp.core.network.SESSION_EXPIRED_CODES
import com.garderex.userapp.core.network.SUCCESS_CODES
import com.garderex.userapp.core.network.SessionExpiredException
import com.garderex.userapp.core.network.appJson
import com.garderex.userapp.core.network.checkEnvelope
import com.garderex.userapp.core.network.omitAppAuthHeader
import com.garderex.userapp.core.network.sessionExpiredNotifierAttributeKey
import com.garderex.userapp.core.util.toSafeUserMessage

import io.ktor.client.HttpClient
import io.ktor.client.plugins.timeout
import io.ktor.client.request.header
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.contentType

internal class AppUsageApi(private val client: HttpClient) {
    suspend fun context(endpoint: String, device: UsageDevice, token: String?): String {
        val response = client.post("${endpoint}app-usage/context") {
            omitAppAuthHeader()
            token?.let { header("Authori-zation", it) }
            timeout {
                requestTimeoutMillis = 5_000
                connectTimeoutMillis = 2_000
            }
            contentType(ContentType.Application.Json)
            setBody(device)
        }
        // The notifier is read from the request attributes and may be absent, in which case an
        // expired session still throws but nobody is notified.
        val notifier = response.call.request.attributes.getOrNull(sessionExpiredNotifierAttributeKey)
        val envelope = appJson.decodeFromString(
            ApiEnvelope.serializer(UsageContextResponse.serializer()),
            response.bodyAsText()
        )
        // Any code outside SUCCESS_CODES fails: session-expired codes notify first and then throw
        // SessionExpiredException, and all other codes throw with the server message passed
        // through toSafeUserMessage.
        if (envelope.code !in SUCCESS_CODES) {
            if (envelope.code in SESSION_EXPIRED_CODES) {
                notifier?.onSessionExpired()
                throw SessionExpiredException(envelope.code, "登录状态已失效，请重新登录")
            }
            throw ApiBusinessException(
                code = envelope.code,
                message = envelope.message.toSafeUserMessage()
            )
        }
        // A success code with null data or a null contextId still fails, carrying that success
        // code in the exception.
        return envelope.data?.contextId ?: throw ApiBusinessException(envelope.code, "响应数据为空")
    }

    suspend fun report(endpoint: String, rows: List<UsageSegment>, token: String?) {
        val response = client.post("${endpoint}app-usage/batch") {
            omitAppAuthHeader()
            token?.let { header("Authori-zation", it) }
            timeout {
                requestTimeoutMillis = 5_000
                connectTimeoutMillis = 2_000
            }
            contentType(ContentType.Application.Json)
            setBody(UsageBatch(rows))
        }
        // Nothing is returned, so a batch counts as accepted only if checkEnvelope does not throw.
        response.checkEnvelope()
    }
}
