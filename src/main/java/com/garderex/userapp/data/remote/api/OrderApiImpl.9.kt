/*
 * Wraps order endpoints on the shared HttpClient: two GET calls that decode an ApiEnvelope around
 * a DTO, and one POST that submits a product review. Each GET reads the session-expired notifier
 * from the request attributes, decodes the body text with appJson, then sorts the envelope code
 * three ways: success, session expired, or other business error. The POST hands envelope checking
 * to checkEnvelope.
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
import com.garderex.userapp.data.remote.dto.ItemAfterSalePageDto
import com.garderex.userapp.data.remote.dto.ItemAfterSalePreviewDto
import com.garderex.userapp.data.remote.dto.SubmitProductReviewRequest

import io.ktor.client.HttpClient
import io.ktor.client.request.get
import io.ktor.client.request.parameter
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.contentType

class OrderApiImpl(private val client: HttpClient) : OrderApi {
    override suspend fun getItemAfterSales(page: Int, limit: Int): ItemAfterSalePageDto {
        val response = client.get("order/item-aftersale/list") {
            parameter("page", page)
            parameter("limit", limit)
        }
        // getOrNull yields null when no notifier was attached to the request, so the later
        // notifier?. call is skipped rather than failing.
        val notifier = response.call.request.attributes.getOrNull(sessionExpiredNotifierAttributeKey)
        // The whole body is read as text and decoded with the envelope serializer parameterised by
        // the page DTO, so data and code come from one parse.
        val envelope = appJson.decodeFromString(
            ApiEnvelope.serializer(ItemAfterSalePageDto.serializer()),
            response.bodyAsText()
        )
        val code = envelope.code
        // A success code with null data is still an error: it throws ApiBusinessException with the
        // same code instead of returning an empty page.
        if (code in SUCCESS_CODES) {
            return envelope.data
                ?: throw ApiBusinessException(envelope.code, "\u54cd\u5e94\u6570\u636e\u4e3a\u7a7a")
        }
        // Codes in neither set become ApiBusinessException, with the server message passed through
        // toSafeUserMessage before it reaches the user.
        if (code !in SESSION_EXPIRED_CODES) {
            throw ApiBusinessException(envelope.code, envelope.message.toSafeUserMessage())
        }
        // Let the session handler react before reporting the expired login.
        notifier?.onSessionExpired()
        throw SessionExpiredException(
            envelope.code,
            "\u767b\u5f55\u72b6\u6001\u5df2\u5931\u6548\uff0c\u8bf7\u91cd\u65b0\u767b\u5f55"
        )
    }

    override suspend fun getItemAfterSalePreview(orderId: Long): ItemAfterSalePreviewDto {
        // orderId is placed in the path rather than sent as a query parameter; the response is
        // handled exactly as in getItemAfterSales.
        val response = client.get("order/item-aftersale/preview/$orderId")
        val notifier = response.call.request.attributes.getOrNull(sessionExpiredNotifierAttributeKey)
        val envelope = appJson.decodeFromString(
            ApiEnvelope.serializer(ItemAfterSalePreviewDto.serializer()),
            response.bodyAsText()
        )
        val code = envelope.code
        if (code in SUCCESS_CODES) {
            return envelope.data
                ?: throw ApiBusinessException(envelope.code, "\u54cd\u5e94\u6570\u636e\u4e3a\u7a7a")
        }
        if (code !in SESSION_EXPIRED_CODES) {
            throw ApiBusinessException(envelope.code, envelope.message.toSafeUserMessage())
        }
        // Let the session handler react before reporting the expired login.
        notifier?.onSessionExpired()
        throw SessionExpiredException(
            envelope.code,
            "\u767b\u5f55\u72b6\u6001\u5df2\u5931\u6548\uff0c\u8bf7\u91cd\u65b0\u767b\u5f55"
        )
    }

    override suspend fun submitProductReview(request: SubmitProductReviewRequest) {
        // Either flag selects the v2 endpoint: anonymous=false with logisticsScore=null posts to
        // "order/comment", while anonymous=true or any logisticsScore posts to "order/comment/v2".
        val path = if (request.anonymous || request.logisticsScore != null) {
            "order/comment/v2"
        } else {
            "order/comment"
        }
        // The request is serialized as JSON; checkEnvelope validates the reply and no data is
        // returned.
        client.post(path) {
            contentType(ContentType.Application.Json)
            setBody(request)
        }.checkEnvelope()
    }
}
