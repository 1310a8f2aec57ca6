/*
 * Implements GroupBuyApi over a Ktor HttpClient, turning each call into a GET or a JSON POST
 * against a relative path. Calls that return data pass the response to the private unwrap
 * extension, which decodes the shared envelope and either returns its data or throws. Order
 * creation and the two payment callbacks use checkEnvelope instead and return nothing. The methods
 * share only the injected client and keep no state of their own.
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
import com.garderex.userapp.core.network.skipAuth
import com.garderex.userapp.core.util.toSafeUserMessage
import com.garderex.userapp.data.remote.dto.GroupBuyCreateOrderRequest
import com.garderex.userapp.data.remote.dto.GroupBuyDepositPayRequest
import com.garderex.userapp.data.remote.dto.GroupBuyExpressFeeDto
import com.garderex.userapp.data.remote.dto.GroupBuyExpressFeeRequest
import com.garderex.userapp.data.remote.dto.GroupBuyFinalPayRequest
import com.garderex.userapp.data.remote.dto.GroupBuyListDto
import com.garderex.userapp.data.remote.dto.GroupBuyListRequest
import com.garderex.userapp.data.remote.dto.GroupBuyOrderDto
import com.garderex.userapp.data.remote.dto.GroupBuyOrderPageDto
import com.garderex.userapp.data.remote.dto.GroupBuyPaymentCallbackRequest
import com.garderex.userapp.data.remote.dto.GroupBuyPaymentDto
import com.garderex.userapp.data.remote.dto.GroupBuyProductDetailDto
import com.garderex.userapp.data.remote.dto.GroupBuyRecordsRequest
import com.garderex.userapp.data.remote.dto.GroupBuyReservationDto

import io.ktor.client.HttpClient
import io.ktor.client.request.get
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.statement.HttpResponse
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.contentType

import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

class GroupBuyApiImpl(private val client: HttpClient) : GroupBuyApi {

    override suspend fun getActivities(page: Int, limit: Int, people: Int): GroupBuyListDto =
        client.post("combination/group") {
            // Only the listing and product-detail calls carry skipAuth(); every other request here
            // is sent without it.
            skipAuth()
            contentType(ContentType.Application.Json)
            setBody(GroupBuyListRequest(pages = page, limit = limit, people = people))
        }.unwrap<GroupBuyListDto>()

    override suspend fun getProductDetail(productId: Long): GroupBuyProductDetailDto =
        client.get("combination/detail/$productId") {
            skipAuth()
        }.unwrap<GroupBuyProductDetailDto>()

    override suspend fun updateSales(
        combinationId: Long,
        type: String,
        purchaseQuantity: Int,
        attrValueId: String,
    ): GroupBuyReservationDto =
        client.post("combination/sales") {
            contentType(ContentType.Application.Json)
            setBody(
                buildJsonObject {
                    put("combinationId", combinationId)
                    put("type", type)
                    put("purchaseQuantity", purchaseQuantity)
                    if (!attrValueId.isNullOrBlank()) {
                        put("attrValueId", attrValueId)
                    }
                },
            )
        }.unwrap<GroupBuyReservationDto>()

    override suspend fun payDeposit(request: GroupBuyDepositPayRequest): GroupBuyPaymentDto =
        client.post("pay/deposit") {
            contentType(ContentType.Application.Json)
            setBody(request)
        }.unwrap<GroupBuyPaymentDto>()

    override suspend fun callbackDeposit(request: GroupBuyPaymentCallbackRequest) {
        // No data is decoded here, so checkEnvelope is the only check applied to the response.
        client.post("pay/deposit/callback") {
            contentType(ContentType.Application.Json)
            setBody(
                buildJsonObject {
                    put("payType", request.payType)
                    request.pinkOrderId?.let { put("pinkOrderId", it) }
                    request.shopId?.let { put("shopId", it) }
                },
            )
        }.checkEnvelope()
    }

    override suspend fun createOrder(request: GroupBuyCreateOrderRequest) {
        // Like the callbacks, order creation returns Unit and relies on checkEnvelope rather than
        // unwrap.
        client.post("combination/order") {
            contentType(ContentType.Application.Json)
            setBody(request)
        }.checkEnvelope()
    }

    override suspend fun getOrders(
        page: Int,
        limit: Int,
        status: Int?,
        combinationName: String?,
    ): GroupBuyOrderPageDto =
        client.post("combination/pink/records") {
            contentType(ContentType.Application.Json)
            // status and combinationName are nullable and passed through unchanged. How a null is
            // written out depends on the DTO and the client's serialization settings.
            setBody(GroupBuyRecordsRequest(status = status, page = page, limit = limit, combinationName = combinationName))
        }.unwrap<GroupBuyOrderPageDto>()

    override suspend fun getOrderDetail(orderId: String): GroupBuyOrderDto =
        client.get("combination/pink/detail/$orderId")
            .unwrap<GroupBuyOrderDto>()

    /**
     * Uses the same detail path as getOrderDetail and differs only in taking a numeric id.
     */
    override suspend fun getPinkDetail(pinkId: Long): GroupBuyOrderDto =
        client.get("combination/pink/detail/$pinkId")
            .unwrap<GroupBuyOrderDto>()

    override suspend fun calculateExpressFee(request: GroupBuyExpressFeeRequest): GroupBuyExpressFeeDto =
        client.post("combination/pink/express/fee") {
            contentType(ContentType.Application.Json)
            setBody(request)
        }.unwrap<GroupBuyExpressFeeDto>()

    override suspend fun payFinal(request: GroupBuyFinalPayRequest): GroupBuyPaymentDto =
        client.post("combination/pink/payment") {
            contentType(ContentType.Application.Json)
            setBody(request)
        }.unwrap<GroupBuyPaymentDto>()

    override suspend fun callbackFinal(request: GroupBuyPaymentCallbackRequest) {
        client.post("combination/pink/successful/callback") {
            contentType(ContentType.Application.Json)
            setBody(
                buildJsonObject {
                    // pinkId is sent only when non-null, and orderNo only when it is non-null and
                    // not blank. An empty orderNo is therefore dropped rather than sent as "".
                    request.pinkId?.let { put("pinkId", it) }
                    put("payType", request.payType)
                    request.orderNo?.takeIf { it.isNotBlank() }?.let { put("orderNo", it) }
                },
            )
        }.checkEnvelope()
    }

    // Decodes the envelope and returns its data; on a session-expired code the notifier is told before throwing.
    private suspend inline fun <reified T> HttpResponse.unwrap(): T {
        // The notifier is read from the request attributes first. Because this uses getOrNull, a
        // request without one still throws SessionExpiredException, just without the callback.
        val notifier = call.request.attributes.getOrNull(sessionExpiredNotifierAttributeKey)
        // A body that does not parse as ApiEnvelope<T> fails here with a serialization exception,
        // before any code is checked. Reified T is what lets the envelope serializer be resolved
        // for the caller's type.
        val envelope = appJson.decodeFromString<ApiEnvelope<T>>(bodyAsText())
        val code = envelope.code
        if (code in SUCCESS_CODES) {
            // A success code with null data still counts as a failure and raises
            // ApiBusinessException with the envelope's code and a fixed message.
            return envelope.data
                ?: throw ApiBusinessException(envelope.code, "\u54cd\u5e94\u6570\u636e\u4e3a\u7a7a")
        }
        if (code !in SESSION_EXPIRED_CODES) {
            // Any code in neither set becomes a business error whose text is the server message
            // passed through toSafeUserMessage.
            throw ApiBusinessException(envelope.code, envelope.message.toSafeUserMessage())
        }
        // The notifier is told before the throw, so it runs whatever the caller later does with
        // the exception.
        notifier?.onSessionExpired()
        throw SessionExpiredException(
            envelope.code,
            "\u767b\u5f55\u72b6\u6001\u5df2\u5931\u6548\uff0c\u8bf7\u91cd\u65b0\u767b\u5f55",
        )
    }
}
