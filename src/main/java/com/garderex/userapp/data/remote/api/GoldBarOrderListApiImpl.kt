/*
 * Wraps the gold-bar order endpoints on a Ktor HttpClient. Each method builds either a GET with
 * query parameters or a JSON POST. Methods that return data pass the response to unwrapData, which
 * decodes the envelope and yields its data. The cancel, receive and pay calls only need the
 * outcome, so they use checkEnvelope and return nothing. The injected client is the only state
 * shared between calls.
 */
package com.garderex.userapp.data.remote.api

import com.garderex.userapp.core.network.ApiBusinessException
import com.garderex.userapp.core.network.ApiEnvelope
import com.garderex.userapp.core.network.SESSION_EXPIRED_CODES
import com.garderex.userapp.core.network.SUCCESS_CODES
import com.garderex.userapp.core.network.SessionExpiredException
import com.garderex.userapp.core.network.SessionExpiredNotifier
import com.garderex.userapp.core.network.appJson
import com.garderex.userapp.core.network.checkEnvelope
import com.garderex.userapp.core.network.sessionExpiredNotifierAttributeKey
import com.garderex.userapp.core.util.toSafeUserMessage
import com.garderex.userapp.data.remote.dto.GoldBarCheckoutRequest
import com.garderex.userapp.data.remote.dto.GoldBarCheckoutResultDto
import com.garderex.userapp.data.remote.dto.GoldBarLockPriceResultDto
import com.garderex.userapp.data.remote.dto.GoldBarOrderDetailDto
import com.garderex.userapp.data.remote.dto.GoldBarOrderListDataDto
import com.garderex.userapp.data.remote.dto.GoldBarPricePreviewDto

import io.ktor.client.HttpClient
import io.ktor.client.request.get
import io.ktor.client.request.parameter
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.statement.HttpResponse
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.contentType

import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

class GoldBarOrderListApiImpl(
    private val client: HttpClient,
) : GoldBarOrderListApi {
    override suspend fun getOrders(
        page: Int,
        limit: Int,
        status: Int?,
    ): GoldBarOrderListDataDto {
        return client
            .get("gold-bar/order/list") {
                // This flag is sent as true on every list request, whatever the status filter.
                parameter("hideUnpaidAppCheckout", true)
                parameter("page", page)
                parameter("limit", limit)
                // A null status leaves the parameter out instead of sending it empty; for example
                // getOrders(1, 20, null) sends only hideUnpaidAppCheckout, page=1 and limit=20.
                status?.let { parameter("status", it) }
            }.unwrapData()
    }

    override suspend fun getDetail(orderNo: String): GoldBarOrderDetailDto =
        client
            .get("gold-bar/order/detail") {
                parameter("orderNo", orderNo)
            }.unwrapData()

    override suspend fun cancelOrder(id: Long) {
        // Only the envelope code is checked here; any data in the reply is ignored, so success is
        // shown by returning normally.
        client
            .post("gold-bar/order/cancel") {
                contentType(ContentType.Application.Json)
                setBody(GoldBarCancelOrderRequest(id))
            }.checkEnvelope()
    }

    override suspend fun confirmReceive(id: Long) {
        client
            .post("gold-bar/order/confirm-receive") {
                contentType(ContentType.Application.Json)
                setBody(GoldBarConfirmReceiveRequest(id))
            }.checkEnvelope()
    }

    override suspend fun createOrder(
        request: GoldBarCreateOrderRequest,
    ): GoldBarCreateOrderResultDto =
        client
            .post("gold-bar/order/create") {
                contentType(ContentType.Application.Json)
                setBody(request)
            }.unwrapData()

    /**
     * lockPrice, lockForPayment and lockPriceByProduct all post to the same lock-price/v2 path;
     * they differ only in the request body type and in how the returned data is decoded.
     */
    override suspend fun lockPrice(
        request: GoldBarLockPriceRequest,
    ): GoldBarLockPriceResultDto =
        client
            .post("gold-bar/order/lock-price/v2") {
                contentType(ContentType.Application.Json)
                setBody(request)
            }.unwrapData()

    override suspend fun lockForPayment(
        request: GoldBarCheckoutRequest,
    ): GoldBarOrderDetailDto =
        client
            .post("gold-bar/order/lock-price/v2") {
                contentType(ContentType.Application.Json)
                setBody(request)
            }.unwrapData()

    override suspend fun lockPriceByProduct(
        request: GoldBarProductLockPriceRequest,
    ): GoldBarLockPriceResultDto =
        client
            .post("gold-bar/order/lock-price/v2") {
                contentType(ContentType.Application.Json)
                setBody(request)
            }.unwrapData()

    override suspend fun previewSelection(
        request: GoldBarCheckoutRequest,
    ): GoldBarCheckoutResultDto {
        return client.post("gold-bar/order/price-preview") {
            // The selection=true query flag is the only thing in this request that sets it apart
            // from previewPrice, which posts to the same path without it.
            parameter("selection", true)
            contentType(ContentType.Application.Json)
            setBody(request)
        }.unwrapData()
    }
    override suspend fun confirmPay(orderNo: String, payType: String) {
        client
            .post("gold-bar/order/confirm-pay") {
                contentType(ContentType.Application.Json)
                setBody(GoldBarConfirmPayBody(orderNo = orderNo, payType = payType))
            }.checkEnvelope()
    }

    override suspend fun previewPrice(request: GoldBarPricePreviewRequest): GoldBarPricePreviewDto {
        return client
            .post("gold-bar/order/price-preview") {
                contentType(ContentType.Application.Json)
                setBody(
                    buildJsonObject {
                        put("orderNo", request.orderNo)
                        put("deliveryType", request.deliveryType)
                        if (request.deliveryType == 1 && request.expressType != null) {
                            put("expressType", request.expressType)
                        }
                    },
                )
            }.unwrapData()
    }

    // Decodes the response envelope and returns its data; on a session-expired code the
    // notifier attached to the request is informed before the failure is thrown.
    private suspend inline fun <reified T> HttpResponse.unwrapData(): T {
        // The notifier is read from the request attributes and may be absent, in which case an
        // expired session only throws.
        val notifier: SessionExpiredNotifier? =
            call.request.attributes.getOrNull(sessionExpiredNotifierAttributeKey)
        // A body that does not match ApiEnvelope<T> makes the decode throw before any code is
        // checked.
        val envelope = appJson.decodeFromString<ApiEnvelope<T>>(bodyAsText())
        val code = envelope.code
        if (code in SUCCESS_CODES) {
            // A success code with null data still fails, as an ApiBusinessException that keeps the
            // server code.
            return envelope.data ?: throw ApiBusinessException(envelope.code, "响应数据为空")
        }
        if (code !in SESSION_EXPIRED_CODES) {
            // Codes that are neither success nor session-expired surface the server message only
            // after passing it through toSafeUserMessage.
            throw ApiBusinessException(envelope.code, envelope.message.toSafeUserMessage())
        }
        // The notifier runs before the throw, so it is told even if the caller catches
        // SessionExpiredException.
        notifier?.onSessionExpired()
        throw SessionExpiredException(envelope.code, "登录状态已失效，请重新登录")
    }
}
