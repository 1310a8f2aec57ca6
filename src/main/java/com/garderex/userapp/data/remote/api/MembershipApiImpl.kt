/*
 * Implements MembershipApi with a GET to "membership" that takes no parameters, decoding the body
 * as an ApiEnvelope of MembershipDto. Success codes return the data. A null payload, or any code
 * outside the expiry set, throws ApiBusinessException. Expiry codes notify the request's
 * SessionExpiredNotifier, when there is one, before throwing SessionExpiredException.
 */
package com.garderex.userapp.data.remote.api

import com.garderex.userapp.core.network.ApiBusinessException
import com.garderex.userapp.core.network.ApiEnvelope
import com.garderex.userapp.core.network.SESSION_EXPIRED_CODES
import com.garderex.userapp.core.network.SUCCESS_CODES
import com.garderex.userapp.core.network.SessionExpiredException
import com.garderex.userapp.core.network.SessionExpiredNotifier
import com.garderex.userapp.core.network.appJson
import com.garderex.userapp.core.network.sessionExpiredNotifierAttributeKey
import com.garderex.userapp.core.util.toSafeUserMessage
import com.garderex.userapp.data.remote.dto.MembershipDto

import io.ktor.client.HttpClient
import io.ktor.client.request.HttpRequestBuilder
import io.ktor.client.request.url
import io.ktor.client.statement.HttpStatement
import io.ktor.client.statement.bodyAsText
import io.ktor.http.HttpMethod

class MembershipApiImpl(
    private val client: HttpClient,
) : MembershipApi {

    override suspend fun getMembership(): MembershipDto {
        val builder = HttpRequestBuilder().apply {
            url("membership")
            method = HttpMethod.Get
        }
        val response = HttpStatement(builder, client).execute()
        val notifier: SessionExpiredNotifier? =
            response.call.request.attributes.getOrNull(sessionExpiredNotifierAttributeKey)
        val body = response.bodyAsText()
        // A body that does not parse as this envelope throws from decodeFromString, so none of the
        // code checks below run.
        val envelope = appJson.decodeFromString(ApiEnvelope.serializer(MembershipDto.serializer()), body)
        val code = envelope.code
        if (code in SUCCESS_CODES) {
            // For example, a success code with null data throws ApiBusinessException with that
            // code instead of returning.
            return envelope.data ?: throw ApiBusinessException(envelope.code, "响应数据为空")
        }
        if (code !in SESSION_EXPIRED_CODES) {
            throw ApiBusinessException(envelope.code, envelope.message.toSafeUserMessage())
        }
        // Let the session listener react before the expiry reaches the caller.
        notifier?.onSessionExpired()
        throw SessionExpiredException(envelope.code, "登录状态已失效，请重新登录")
    }
}
