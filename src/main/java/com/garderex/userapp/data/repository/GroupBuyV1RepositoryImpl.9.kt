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
import com.garderex.userapp.core.util.toSafeUserMessage
import com.garderex.userapp.data.remote.dto.GroupBuyV1OrderDto
import com.garderex.userapp.domain.model.GroupBuyV1Order
import com.garderex.userapp.domain.model.GroupBuyV1Selection
import com.garderex.userapp.domain.repository.GroupBuyV1Repository

import io.ktor.client.HttpClient
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.contentType
import io.ktor.http.encodeURLParameter

import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.serializer

class GroupBuyV1RepositoryImpl(private val client: HttpClient) : GroupBuyV1Repository {

    override suspend fun receive(no: String, version: Int): ApiResult<GroupBuyV1Order> = safeApiCall {
        // The URL is the encoded order path plus /receive, so an order number "A/1" gives
        // group-buy/orders/A%2F1/receive, and the body is just {"version": version}.
        post<GroupBuyV1OrderDto>("${orderUrl(no)}/receive", buildJsonObject { put("version", version) }).toDomain()
    }

    /**
     * Encoding the number keeps characters such as / or ? inside one path segment instead of
     * changing the path or starting a query.
     */
    private fun orderUrl(no: String): String = "group-buy/orders/${no.encodeURLParameter()}"

    // Posts the payload as JSON and unwraps the API envelope; on a session-expired code the
    // notifier attached to the request is told before the exception is thrown.
    @Throws(ApiBusinessException::class, SessionExpiredException::class)
    private suspend inline fun <reified T> post(url: String, payload: JsonObject): T {
        val response = client.post(url) {
            contentType(ContentType.Application.Json)
            setBody(payload)
        }
        // The notifier is null when no notifier was attached to the request, and the
        // session-expired call further down is then skipped.
        val notifier = response.call.request.attributes.getOrNull(sessionExpiredNotifierAttributeKey)
        val text = response.bodyAsText()
        // The reified T lets the envelope serializer be resolved from appJson's module at each
        // call site, which is why this helper has to be inline.
        val envelope = appJson.decodeFromString(
            ApiEnvelope.serializer(appJson.serializersModule.serializer<T>()),
            text
        )
        val code = envelope.code
        // A success code with null data still fails, with an ApiBusinessException that keeps the
        // server code and a fixed message.
        if (code in SUCCESS_CODES) {
            return envelope.data
                ?: throw ApiBusinessException(envelope.code, "\u54cd\u5e94\u6570\u636e\u4e3a\u7a7a")
        }
        // Any code that is neither a success nor a session-expired code becomes an
        // ApiBusinessException with the server message passed through toSafeUserMessage.
        if (code !in SESSION_EXPIRED_CODES) {
            throw ApiBusinessException(envelope.code, envelope.message.toSafeUserMessage())
        }
        // The notifier runs before the throw, so it hears of the expiry even though the caller
        // only sees the exception.
        notifier?.onSessionExpired()
        throw SessionExpiredException(
            envelope.code,
            "\u767b\u5f55\u72b6\u6001\u5df2\u5931\u6548\uff0c\u8bf7\u91cd\u65b0\u767b\u5f55"
        )
    }

    private fun GroupBuyV1Selection.fulfillmentPayload(version: Int, id: String): JsonObject = buildJsonObject {
        put("clientRequestId", id)
        put("version", version)
        put("deliveryType", delivery)
        // For delivery 1, shippingOptionsVersion is always 2, and a null addressId or
        // expectedShippingFee is left out rather than sent as null. For delivery 2, the name and
        // phone are trimmed. Any other delivery value sends only the three common keys.
        if (delivery == 1) {
            put("expressType", express)
            put("shippingOptionsVersion", 2)
            addressId?.let { put("addressId", it) }
            expectedShippingFee?.let { put("expectedShippingFee", it) }
        }
        if (delivery == 2) {
            put("receiverName", name.trim())
            put("receiverPhone", phone.trim())
            put("pickupReservationDate", date)
        }
    }

    /**
     * Here the version goes under orderVersion, whereas the fulfilment body calls it version, and
     * platform is always "APP".
     */
    private fun GroupBuyV1Selection.payload(id: String, version: Int): JsonObject = buildJsonObject {
        put("clientRequestId", id)
        put("paymentMethod", method)
        put("payPassword", password)
        put("platform", "APP")
        put("orderVersion", version)
    }
}
