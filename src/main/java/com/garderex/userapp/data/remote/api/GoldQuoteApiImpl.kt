/*
 * Implements the gold quote API on a Ktor HttpClient: each method sends a GET or POST to a
 * relative path, then passes the response to unwrapApiEnvelope with a decoder for its own
 * ApiEnvelope payload type. unwrapApiEnvelope decodes the body text and either returns the
 * envelope's data or throws ApiBusinessException or SessionExpiredException. Only getMiniConfig
 * and getPublicQuotes call skipAuth on their requests.
 */
package com.garderex.userapp.data.remote.api

import com.garderex.userapp.core.network.ApiBusinessException
import com.garderex.userapp.core.network.ApiEnvelope
import com.garderex.userapp.core.network.SESSION_EXPIRED_CODES
import com.garderex.userapp.core.network.SUCCESS_CODES
import com.garderex.userapp.core.network.SessionExpiredException
import com.garderex.userapp.core.network.appJson
import com.garderex.userapp.core.network.sessionExpiredNotifierAttributeKey
import com.garderex.userapp.core.network.skipAuth
import com.garderex.userapp.core.util.toSafeUserMessage
import com.garderex.userapp.data.remote.dto.GoldQuoteV2Dto
import com.garderex.userapp.data.remote.dto.GoldQuoteWsTicketDto
import com.garderex.userapp.data.remote.dto.LevelDetailDto
import com.garderex.userapp.data.remote.dto.MiniConfigDto

import io.ktor.client.HttpClient
import io.ktor.client.request.get
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.statement.HttpResponse
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.contentType

import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.buildJsonObject

class GoldQuoteApiImpl(
    private val client: HttpClient,
) : GoldQuoteApi {
    override suspend fun getLevelDetail(userId: Long): LevelDetailDto =
        client
            .get("user/level/detail-v29/$userId")
            .unwrapApiEnvelope {
                appJson.decodeFromString(
                    ApiEnvelope.serializer(LevelDetailDto.serializer()),
                    it,
                )
            }

    override suspend fun getMiniConfig(): MiniConfigDto =
        client
            .get("mini-program/config/info") {
                skipAuth()
            }.unwrapApiEnvelope {
                appJson.decodeFromString(
                    ApiEnvelope.serializer(MiniConfigDto.serializer()),
                    it,
                )
            }

    override suspend fun getCurrentQuotes(): List<GoldQuoteV2Dto> =
        client
            .get("gold/quote/v2/metals")
            .unwrapApiEnvelope {
                // ListSerializer makes the data a List, so an empty list is non-null data and
                // comes back as an empty result rather than an error.
                appJson.decodeFromString(
                    ApiEnvelope.serializer(ListSerializer(GoldQuoteV2Dto.serializer())),
                    it,
                )
            }

    override suspend fun getPublicQuotes(): List<GoldQuoteV2Dto> =
        client
            .get("gold/quote/v2/public") {
                skipAuth()
            }.unwrapApiEnvelope {
                appJson.decodeFromString(
                    ApiEnvelope.serializer(ListSerializer(GoldQuoteV2Dto.serializer())),
                    it,
                )
            }

    override suspend fun getWsTicket(): GoldQuoteWsTicketDto =
        client
            .post("gold/quote/v2/ws-ticket") {
                contentType(ContentType.Application.Json)
                // An empty buildJsonObject serializes to "{}", so the POST carries a JSON object
                // body matching its declared content type.
                setBody(buildJsonObject { })
            }.unwrapApiEnvelope {
                appJson.decodeFromString(
                    ApiEnvelope.serializer(GoldQuoteWsTicketDto.serializer()),
                    it,
                )
            }

    // Decodes the body into an envelope and returns its data on a success code;
    // on a session-expired code the request's notifier is told before throwing.
    private suspend inline fun <T> HttpResponse.unwrapApiEnvelope(decode: (String) -> ApiEnvelope<T>): T {
        // getOrNull yields null when no notifier was attached to the request, and then the
        // session-expired path below only throws.
        val notifier = call.request.attributes.getOrNull(sessionExpiredNotifierAttributeKey)
        val envelope = decode(bodyAsText())
        val code = envelope.code
        // Success codes are checked first, so a code present in both SUCCESS_CODES and
        // SESSION_EXPIRED_CODES is treated as success.
        if (code in SUCCESS_CODES) {
            // A success code with null data still fails, with an ApiBusinessException that carries
            // the envelope's code.
            return envelope.data
                ?: throw ApiBusinessException(envelope.code, "\u54cd\u5e94\u6570\u636e\u4e3a\u7a7a")
        }
        if (code !in SESSION_EXPIRED_CODES) {
            // Any other non-success code surfaces the server message only after passing it through
            // toSafeUserMessage.
            throw ApiBusinessException(envelope.code, envelope.message.toSafeUserMessage())
        }
        // The notifier runs before the throw, so it is told of the expiry even though the caller
        // only sees the exception.
        notifier?.onSessionExpired()
        throw SessionExpiredException(
            envelope.code,
            "\u767b\u5f55\u72b6\u6001\u5df2\u5931\u6548\uff0c\u8bf7\u91cd\u65b0\u767b\u5f55",
        )
    }
}
