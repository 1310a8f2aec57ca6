/*
 * Fetches a kline series for one metal and period with a GET, decodes the JSON envelope, and turns
 * its code into the data, an ApiBusinessException or a SessionExpiredException. On an expiry code
 * it first calls the SessionExpiredNotifier from the request attributes, if there is one, and then
 * throws.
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
import com.garderex.userapp.data.remote.dto.MarketKlineSeries

import io.ktor.client.HttpClient
import io.ktor.client.request.HttpRequestBuilder
import io.ktor.client.request.parameter
import io.ktor.client.request.url
import io.ktor.client.statement.HttpStatement
import io.ktor.client.statement.bodyAsText
import io.ktor.http.HttpMethod

class MarketKlineApiImpl(
    private val client: HttpClient
) : MarketKlineApi {

    override suspend fun get(metal: String, period: String): MarketKlineSeries {
        val builder = HttpRequestBuilder().apply {
            url("market/kline/final")
            parameter("metal", metal)
            parameter("period", period)
            // The limit depends only on period: "1m" asks for 1440 entries and any other value,
            // such as "1d", asks for 200. The match is exact, so "1M" also gets 200.
            parameter("limit", if (period == "1m") 1440 else 200)
            method = HttpMethod.Get
        }
        val response = HttpStatement(builder, client).execute()
        // getOrNull yields null when the request carries no notifier under this key, and the
        // expiry path then only throws.
        val notifier: SessionExpiredNotifier? =
            response.call.request.attributes.getOrNull(sessionExpiredNotifierAttributeKey)
        val body = response.bodyAsText()
        val envelope = appJson.decodeFromString(ApiEnvelope.serializer(MarketKlineSeries.serializer()), body)
        val code = envelope.code
        if (code in SUCCESS_CODES) {
            // A success code with null data still fails, and the ApiBusinessException keeps the
            // envelope's code.
            return envelope.data ?: throw ApiBusinessException(envelope.code, "响应数据为空")
        }
        if (code !in SESSION_EXPIRED_CODES) {
            // Every code outside both sets ends here, and the server message goes through
            // toSafeUserMessage rather than being used raw.
            throw ApiBusinessException(envelope.code, envelope.message.toSafeUserMessage())
        }
        // Let the session listener react before the expiry reaches the caller.
        notifier?.onSessionExpired()
        throw SessionExpiredException(envelope.code, "登录状态已失效，请重新登录")
    }
}
