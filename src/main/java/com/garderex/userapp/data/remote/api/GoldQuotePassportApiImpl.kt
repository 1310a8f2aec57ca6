/*
 * Fetches a market-quote connection token by posting the user id and phone as JSON to the
 * passport/token endpoint, then handing the raw response text to extractGoldQuotePassportToken.
 * Any null from that parser, whether from bad JSON, a failing business code or a missing token,
 * becomes an ApiBusinessException with a fixed local code.
 */
package com.garderex.userapp.data.remote.api

import com.garderex.userapp.core.network.ApiBusinessException
import com.garderex.userapp.core.network.ApiConfig
import com.garderex.userapp.core.network.skipAuth
import io.ktor.client.HttpClient
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.request.url
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.HttpMethod
import io.ktor.http.contentType
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

class GoldQuotePassportApiImpl(
    private val client: HttpClient
) : GoldQuotePassportApi {

    override suspend fun requestToken(userId: Long, phone: String): String {
        val response = client.post {
            method = HttpMethod.Post
            // trimEnd('/') keeps a base ending in a slash from doubling it, so a base of "api/"
            // gives "api/passport/token".
            url("${ApiConfig.goRequestUrl.trimEnd('/')}/passport/token")
            skipAuth()
            contentType(ContentType.Application.Json)
            setBody(GoldQuotePassportRequest(userId = userId, phone = phone))
        }
        // The body is read as text rather than as a typed object, so the lenient parser can accept
        // several response shapes.
        return extractGoldQuotePassportToken(response.bodyAsText())
            ?: throw ApiBusinessException(QUOTE_TOKEN_EMPTY_CODE, "行情连接令牌为空")
    }

    private companion object {
        /**
         * Code raised locally when no token is found, separate from any code the server sends.
         */
        const val QUOTE_TOKEN_EMPTY_CODE = -2001
    }
}

/**
 * On the wire userId is sent as user_id, while phone keeps its name.
 */
@Serializable
private data class GoldQuotePassportRequest(
    @SerialName("user_id") val userId: Long,
    val phone: String
)
