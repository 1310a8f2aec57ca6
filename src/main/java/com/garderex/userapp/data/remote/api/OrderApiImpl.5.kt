/*
 * Wraps the order and payment endpoints behind OrderApi, sending each request through the injected
 * HttpClient and turning the reply envelope into a typed result or an exception. Preview, create
 * and cancel call checkEnvelope and then read the typed data with bodyAs and data. Pay and
 * pay-result queries decode the envelope themselves and branch on its code: a success code returns
 * the data, a session-expired code fires the request's notifier and throws
 * SessionExpiredException, and any other code throws ApiBusinessException.
 */
package com.garderex.userapp.data.remote.api

import com.garderex.userapp.core.network.ApiBusinessException
import com.garderex.userapp.core.network.ApiEnvelope
import com.garderex.userapp.core.network.AppJson
import com.garderex.userapp.core.network.SESSION_EXPIRED_CODES
import com.garderex.userapp.core.network.SUCCESS_CODES
import com.garderex.userapp.core.network.SessionExpiredException
import com.garderex.userapp.core.network.SessionExpiredNotifierAttributeKey
import com.garderex.userapp.core.network.bodyAs
import com.garderex.userapp.core.network.checkEnvelope
import com.garderex.userapp.core.network.data
import com.garderex.userapp.core.util.toSafeUserMessage
import com.garderex.userapp.data.remote.dto.CardPreviewDto
import com.garderex.userapp.data.remote.dto.CardPreviewRequest
import com.garderex.userapp.data.remote.dto.MallPaymentRequest
import com.garderex.userapp.data.remote.dto.OrderCreateRequest
import com.garderex.userapp.data.remote.dto.OrderDetailDto
import com.garderex.userapp.data.remote.dto.OrderPayResultDto

import io.ktor.client.HttpClient
import io.ktor.client.request.forms.submitForm
import io.ktor.client.request.get
import io.ktor.client.request.parameter
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.statement.HttpResponse
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.contentType
import io.ktor.http.parameters

import kotlinx.serialization.decodeFromString

// Order API backed by the shared HTTP client. Each call reads the envelope reply and
// returns its data or raises the matching error.
class OrderApiImpl(private val client: HttpClient) : OrderApi {
    override suspend fun previewCard(body: CardPreviewRequest): CardPreviewDto {
        // Sent form-encoded, with the whole order carried as one pre-serialised orderJson field
        // rather than as a JSON body.
        val response: HttpResponse =client.submitForm(
            url = "order/previewCard",
            formParameters = parameters { append("orderJson", body.orderJson) },
        )
        // The typed decode below runs only if checkEnvelope returns normally.
        response.checkEnvelope()
        return response.bodyAs<ApiEnvelope<CardPreviewDto>>().data()
    }

    override suspend fun createOrder(body: OrderCreateRequest): OrderDetailDto {
        // Unlike preview, the create request is sent as a JSON body serialised from the request
        // object.
        val response: HttpResponse =client.post("pay/placeOrder") {
            contentType(ContentType.Application.Json)
            setBody(body)
        }
        response.checkEnvelope()
        return response.bodyAs<ApiEnvelope<OrderDetailDto>>().data()
    }

    /**
     * The same payChannel value fills both paySource and payChannel in the request.
     */
    override suspend fun payOrder(orderNo: String, payChannel: String): OrderPayResultDto {
        val response: HttpResponse =client.post("pay/payment") {
            contentType(ContentType.Application.Json)
            setBody(
                MallPaymentRequest(
                    orderNo = orderNo,
                    paySource = payChannel,
                    payChannel = payChannel,
                ),
            )
        }
        // Notifier is read from the request before the body is consumed.
        val notifier = response.call.request.attributes.getOrNull(SessionExpiredNotifierAttributeKey)
        // The envelope is decoded from the raw text with AppJson, so the code branching below
        // replaces checkEnvelope for this call.
        val envelope = AppJson.decodeFromString<ApiEnvelope<OrderPayResultDto>>(response.bodyAsText())
        val code = envelope.code
        if (code in SUCCESS_CODES) {
            // A success code with null data still fails, for example a success reply with no data
            // field throws ApiBusinessException carrying a fixed message.
            return envelope.data ?: throw ApiBusinessException(envelope.code, "\u54cd\u5e94\u6570\u636e\u4e3a\u7a7a")
        }
        // Success is tested first, so a code in both sets counts as success; every other
        // non-session code becomes a business error with a sanitised server message.
        if (code !in SESSION_EXPIRED_CODES) {
            throw ApiBusinessException(envelope.code, envelope.message.toSafeUserMessage())
        }
        // Requests carrying no notifier attribute skip the callback but still throw.
        notifier?.onSessionExpired()
        throw SessionExpiredException(
            envelope.code,
            "\u767b\u5f55\u72b6\u6001\u5df2\u5931\u6548\uff0c\u8bf7\u91cd\u65b0\u767b\u5f55",
        )
    }

    override suspend fun queryPayResult(orderNo: String, payType: String): Boolean {
        val response: HttpResponse =client.get("pay/queryPayResult") {
            parameter("orderNo", orderNo)
            parameter("payType", payType)
        }
        // Notifier is read from the request before the body is consumed.
        val notifier = response.call.request.attributes.getOrNull(SessionExpiredNotifierAttributeKey)
        val envelope = AppJson.decodeFromString<ApiEnvelope<Boolean>>(response.bodyAsText())
        val code = envelope.code
        if (code in SUCCESS_CODES) {
            // A null Boolean is an error here, while false is a valid result meaning the payment
            // is not confirmed.
            return envelope.data ?: throw ApiBusinessException(envelope.code, "\u54cd\u5e94\u6570\u636e\u4e3a\u7a7a")
        }
        if (code !in SESSION_EXPIRED_CODES) {
            throw ApiBusinessException(envelope.code, envelope.message.toSafeUserMessage())
        }
        notifier?.onSessionExpired()
        throw SessionExpiredException(
            envelope.code,
            "\u767b\u5f55\u72b6\u6001\u5df2\u5931\u6548\uff0c\u8bf7\u91cd\u65b0\u767b\u5f55",
        )
    }

    /**
     * The id is sent as its decimal string, and the reply data is discarded once the envelope
     * check passes.
     */
    override suspend fun cancelOrder(id: Long) {
        val response: HttpResponse =client.submitForm(
            url = "order/cancel",
            formParameters = parameters { append("id", id.toString()) },
        )
        response.checkEnvelope()
    }

}
