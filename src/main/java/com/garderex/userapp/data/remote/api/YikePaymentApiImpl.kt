/*
 * Implements the Yike payment API over a Ktor HttpClient for recharge orders, business orders and
 * checkout-token refreshes. Each method sends one GET or POST to a relative path and hands the
 * response to decodeEnvelope. decodeEnvelope reads the body as text, parses it with appJson into
 * an ApiEnvelope, and either returns its data or throws. Order numbers are put straight into the
 * path, so each call targets one specific order.
 */
package com.garderex.userapp.data.remote.api

import com.garderex.userapp.core.network.ApiBusinessException
import com.garderex.userapp.core.network.ApiEnvelope
import com.garderex.userapp.core.network.SUCCESS_CODES
import com.garderex.userapp.core.network.SESSION_EXPIRED_CODES
import com.garderex.userapp.core.network.SessionExpiredException
import com.garderex.userapp.core.network.appJson
import com.garderex.userapp.core.network.sessionExpiredNotifierAttributeKey
import com.garderex.userapp.core.util.toSafeUserMessage
import com.garderex.userapp.data.remote.dto.CreateYikeBusinessOrderRequest
import com.garderex.userapp.data.remote.dto.CreateYikeRechargeRequest
import com.garderex.userapp.data.remote.dto.YikeBusinessOrderDto
import com.garderex.userapp.data.remote.dto.YikeCheckoutTokenDto
import com.garderex.userapp.data.remote.dto.YikePaymentProjectionDto
import com.garderex.userapp.data.remote.dto.YikeRechargeOrderDto

import io.ktor.client.HttpClient
import io.ktor.client.request.get
import io.ktor.client.request.parameter
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.statement.HttpResponse
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.contentType

class YikePaymentApiImpl(
    private val client: HttpClient,
) : YikePaymentApi {
    /**
     * The query parameter is added only when the flag is true; passing false sends no parameter at
     * all rather than an explicit false.
     */
    override suspend fun getProjection(includeGroupBuyShipping: Boolean): YikePaymentProjectionDto = client.get(
        "payment/yike/scenes",
    ) {
        if (includeGroupBuyShipping) {
            parameter("includeGroupBuyShipping", true)
        }
    }.decodeEnvelope<YikePaymentProjectionDto>()

    /**
     * The content type is set before setBody so the request DTO is sent as a JSON body.
     */
    override suspend fun createRechargeOrder(request: CreateYikeRechargeRequest): YikeRechargeOrderDto = client.post("user/recharge/yike/order") {
        contentType(ContentType.Application.Json)
        setBody(request)
    }.decodeEnvelope<YikeRechargeOrderDto>()

    override suspend fun getRechargeOrder(rechargeOrderNo: String): YikeRechargeOrderDto = client.get("user/recharge/yike/order/$rechargeOrderNo")
        .decodeEnvelope<YikeRechargeOrderDto>()

    /**
     * The refresh endpoint takes no fields, so an empty map is posted, which serializes to an
     * empty JSON object.
     */
    override suspend fun refreshRechargeCheckoutToken(paymentNo: String): YikeCheckoutTokenDto = client.post("user/recharge/yike/order/$paymentNo/checkout-token/refresh") {
        contentType(ContentType.Application.Json)
        setBody(emptyMap<String, String>())
    }.decodeEnvelope<YikeCheckoutTokenDto>()

    override suspend fun createBusinessOrder(request: CreateYikeBusinessOrderRequest): YikeBusinessOrderDto = client.post("payment/yike/business-order") {
        contentType(ContentType.Application.Json)
        setBody(request)
    }.decodeEnvelope<YikeBusinessOrderDto>()

    override suspend fun getBusinessOrder(paymentNo: String): YikeBusinessOrderDto = client.get("payment/yike/business-order/$paymentNo")
        .decodeEnvelope<YikeBusinessOrderDto>()

    /**
     * Works the same way as the recharge refresh, but on the business-order path.
     */
    override suspend fun refreshBusinessCheckoutToken(paymentNo: String): YikeCheckoutTokenDto = client.post("payment/yike/business-order/$paymentNo/checkout-token/refresh") {
        contentType(ContentType.Application.Json)
        setBody(emptyMap<String, String>())
    }.decodeEnvelope<YikeCheckoutTokenDto>()

    // Decodes the envelope; on an expired session the request's notifier is told before throwing.
    private suspend inline fun <reified T> HttpResponse.decodeEnvelope(): T {
        // getOrNull returns null when a request carries no notifier, so an expired session still
        // throws without any notification.
        val notifier = call.request.attributes.getOrNull(sessionExpiredNotifierAttributeKey)
        val envelope = appJson.decodeFromString<ApiEnvelope<T>>(bodyAsText())
        val code = envelope.code
        if (code in SUCCESS_CODES) {
            // A success code with null data is still an error, and the exception keeps the success
            // code.
            return envelope.data ?: throw ApiBusinessException(envelope.code, "\u54cd\u5e94\u6570\u636e\u4e3a\u7a7a")
        }
        if (code !in SESSION_EXPIRED_CODES) {
            // Any code that is neither success nor session-expired ends here, with the server
            // message passed through toSafeUserMessage.
            throw ApiBusinessException(envelope.code, envelope.message.toSafeUserMessage())
        }
        // The notifier is called before the throw because nothing after the throw runs.
        notifier?.onSessionExpired()
        throw SessionExpiredException(envelope.code, "\u767b\u5f55\u72b6\u6001\u5df2\u5931\u6548\uff0c\u8bf7\u91cd\u65b0\u767b\u5f55")
    }
}
