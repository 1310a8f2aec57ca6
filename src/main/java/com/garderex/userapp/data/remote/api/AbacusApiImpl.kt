/*
 * Wraps a Ktor HttpClient for the abacus endpoints (list, delete, create, update) and a
 * current-price endpoint, using relative paths. Calls that return data pass the raw response to
 * parseEnvelope, which decodes the JSON envelope and either returns its data or throws. Write
 * calls only need the response code checked, so they use checkEnvelope and discard any payload.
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
import com.garderex.userapp.data.remote.dto.AbacusListDataDto
import com.garderex.userapp.data.remote.dto.AbacusPriceDto

import io.ktor.client.HttpClient
import io.ktor.client.request.get
import io.ktor.client.request.parameter
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.statement.HttpResponse
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.contentType

class AbacusApiImpl(
    private val client: HttpClient,
) : AbacusApi {

    override suspend fun getList(
        page: Int,
        limit: Int,
        status: Boolean?,
        userId: Long,
    ): AbacusListDataDto {
        val raw = client.get("abacus/list") {
            parameter("page", page)
            parameter("limit", limit)
            parameter("userId", userId)
            // A null status leaves the parameter out entirely, which is different from sending a
            // value; true sends status=1 and false sends status=0.
            if (status != null) {
                parameter("status", if (status) 1 else 0)
            }
        }
        return parseEnvelope<AbacusListDataDto>(raw)
    }

    override suspend fun delete(id: Long) {
        // Delete is sent as a GET, with the id in the query string rather than in a body.
        val raw = client.get("abacus/delete") {
            parameter("id", id)
        }
        raw.checkEnvelope()
    }

    override suspend fun create(
        status: Int,
        purchasePrice: String,
        weight: String,
    ) {
        val raw = client.post("abacus/create") {
            contentType(ContentType.Application.Json)
            // Prices and weight go into the JSON body as the caller's strings, unchanged, while
            // status stays an Int.
            setBody(AbacusCreateRequest(status = status, purchasePrice = purchasePrice, weight = weight))
        }
        raw.checkEnvelope()
    }

    override suspend fun update(
        id: Long,
        sellPrice: String,
        status: Int,
    ) {
        val raw = client.post("abacus/update") {
            contentType(ContentType.Application.Json)
            setBody(AbacusUpdateRequest(id = id, sellPrice = sellPrice, status = status))
        }
        raw.checkEnvelope()
    }

    override suspend fun getCurrentPrice(): AbacusPriceDto {
        val raw = client.get("rtj/price/adjustnow")
        return parseEnvelope<AbacusPriceDto>(raw)
    }

    // Decodes the envelope; on a session-expired code the notifier attached to the request is told before throwing.
    private suspend inline fun <reified T> parseEnvelope(response: HttpResponse): T {
        // If the request has no notifier attribute, this is null; an expired session still throws,
        // but nobody is notified.
        val notifier = response.call.request.attributes.getOrNull(sessionExpiredNotifierAttributeKey)
        val text = response.bodyAsText()
        val envelope = appJson.decodeFromString<ApiEnvelope<T>>(text)
        val code = envelope.code
        if (code in SUCCESS_CODES) {
            // A success code with null data is turned into an ApiBusinessException, so callers
            // never receive null even though the envelope's data can be absent.
            return envelope.data ?: throw ApiBusinessException(envelope.code, "\u54cd\u5e94\u6570\u636e\u4e3a\u7a7a")
        }
        if (code !in SESSION_EXPIRED_CODES) {
            // Any code that is neither success nor session-expired ends here, and the server
            // message is passed through toSafeUserMessage before it is shown.
            throw ApiBusinessException(envelope.code, envelope.message.toSafeUserMessage())
        }
        // The notifier is called before the throw, so it runs even if the caller catches the
        // exception.
        notifier?.onSessionExpired()
        throw SessionExpiredException(
            envelope.code,
            "\u767b\u5f55\u72b6\u6001\u5df2\u5931\u6548\uff0c\u8bf7\u91cd\u65b0\u767b\u5f55",
        )
    }
}
