/*
 * Implements the e-sign API over Ktor. records fetches signing records and unwraps the JSON
 * envelope by hand, sorting its code into success, business failure or expired session. Only an
 * expired session calls the notifier carried on the request's attributes. start leaves envelope
 * checking to checkEnvelope.
 */
package com.garderex.userapp.data.remote.api

import com.garderex.userapp.core.network.ApiBusinessException
import com.garderex.userapp.core.network.ApiEnvelope
import com.garderex.userapp.core.network.SESSION_EXPIRED_CODES
import com.garderex.userapp.core.network.SUCCESS_CODES
import com.garderex.userapp.core.network.SessionExpiredException
import com.garderex.userapp.core.network.SessionExpiredNotifier
import com.garderex.userapp.core.network.checkEnvelope
import com.garderex.userapp.core.network.appJson
import com.garderex.userapp.core.network.sessionExpiredNotifierAttributeKey
import com.garderex.userapp.core.util.toSafeUserMessage

import io.ktor.client.HttpClient
import io.ktor.client.request.get
import io.ktor.client.request.parameter
import io.ktor.client.request.url
import io.ktor.client.statement.bodyAsText

import kotlinx.serialization.decodeFromString

class ESignApiImpl(private val client: HttpClient) : ESignApi {
    override suspend fun records(paramId: Long?): ESignRecordPageDto {
        // Always requests page 1 with up to 100 entries. paramId is added to the query only when
        // it is non-null.
        val response = client.get { url("esign/contract/create-sign-flow-simple/record/list");parameter("pageNum",1);if (paramId!=null) parameter("paramId",paramId);parameter("pageSize",100) }
        // The notifier may be absent, and then an expired session is only thrown.
        val notifier: SessionExpiredNotifier? = response.call.request.attributes.getOrNull(sessionExpiredNotifierAttributeKey)
        val envelope = appJson.decodeFromString<ApiEnvelope<ESignRecordPageDto>>(response.bodyAsText())
        val code = envelope.code
        if (code in SUCCESS_CODES) {
            // A success code with null data still fails, as a business error.
            return envelope.data ?: throw ApiBusinessException(envelope.code, "响应数据为空")
        }
        if (code !in SESSION_EXPIRED_CODES) {
            throw ApiBusinessException(envelope.code, envelope.message.toSafeUserMessage())
        }
        // Let the app react to the expired session before failing the call
        notifier?.onSessionExpired()
        throw SessionExpiredException(envelope.code, "登录状态已失效，请重新登录")
    }

    override suspend fun start(paramId: Long) {
        // The response body is never returned; only envelope validation matters.
        client.get { url("esign/contract/create-sign-flow-simple/by-param");parameter("paramId",paramId) }.checkEnvelope()
    }
}
