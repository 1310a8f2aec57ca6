/*
 * Wraps the custom factory endpoints on the shared Ktor client, turning each HTTP call into a
 * typed result. Every data-returning call passes its response to the private unwrap, which decodes
 * the envelope into the type the caller expects. Calls with nothing to return use checkEnvelope
 * instead. Catalog reads call skipAuth, while order and payment calls never do. createOrder is the
 * only call that adds the app API version.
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
import com.garderex.userapp.core.network.skipAuth
import com.garderex.userapp.core.util.toSafeUserMessage
import com.garderex.userapp.data.remote.dto.CustomFactoryCategoryDto
import com.garderex.userapp.data.remote.dto.CustomFactoryConfirmOrderRequest
import com.garderex.userapp.data.remote.dto.CustomFactoryConfirmOrderResultDto
import com.garderex.userapp.data.remote.dto.CustomFactoryCreateOrderRequest
import com.garderex.userapp.data.remote.dto.CustomFactoryOrderDto
import com.garderex.userapp.data.remote.dto.CustomFactoryProductDto

import io.ktor.client.HttpClient
import io.ktor.client.request.get
import io.ktor.client.request.parameter
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.statement.HttpResponse
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.contentType

import kotlinx.serialization.decodeFromString

/** 定制工厂 API Ktor 实现。 */
class CustomFactoryApiImpl(
    private val client: HttpClient,
    private val appApiVersion: String,
) : CustomFactoryApi {

    override suspend fun getCategories(): List<CustomFactoryCategoryDto> =
        client.get("custom/factory/category/list") {
            skipAuth()
        }.unwrap<List<CustomFactoryCategoryDto>>()

    override suspend fun getProducts(categoryId: Long): List<CustomFactoryProductDto> =
        client.get("custom/factory/product/list") {
            skipAuth()
            // A categoryId of zero or below sends no categoryId parameter at all, so -1 and 0
            // produce the same request.
            if (categoryId > 0) {
                parameter("categoryId", categoryId)
            }
        }.unwrap<List<CustomFactoryProductDto>>()

    override suspend fun getProductDetail(productId: Long): CustomFactoryProductDto =
        client.get("custom/factory/product/detail/$productId") {
            skipAuth()
        }.unwrap<CustomFactoryProductDto>()

    override suspend fun createOrder(request: CustomFactoryCreateOrderRequest): String =
        client.post("custom/factory/order/create") {
            // The version comes from the constructor, so every created order carries the same
            // value for the life of this instance.
            parameter("version", appApiVersion)
            contentType(ContentType.Application.Json)
            setBody(request)
        }.unwrap()

    override suspend fun getOrderDetail(orderId: Long): CustomFactoryOrderDto =
        client.get("custom/factory/order/detail/$orderId") {}
            .unwrap()

    override suspend fun getOrderDetailByNo(orderNo: String): CustomFactoryOrderDto =
        client.get("custom/factory/order/detail/no/$orderNo") {}
            .unwrap()

    override suspend fun cancelOrder(orderId: Long) {
        client.post("custom/factory/order/cancel/$orderId") {}
            .checkEnvelope()
    }

    override suspend fun confirmOrder(
        request: CustomFactoryConfirmOrderRequest,
    ): CustomFactoryConfirmOrderResultDto =
        client.post("custom/factory/order/confirm/payment") {
            contentType(ContentType.Application.Json)
            setBody(request)
        }.unwrap()

    override suspend fun queryPaymentResult(orderNo: String, payType: String) {
        client.get("pay/queryPayResult") {
            parameter("orderNo", orderNo)
            parameter("payType", payType)
        }.checkEnvelope()
    }
}

/** 解析统一响应包并取出数据；会话失效时先通知再抛出。 */
private suspend inline fun <reified T> HttpResponse.unwrap(): T {
    // The notifier is read before the body is consumed. If no notifier was attached to the
    // request, a session expiry still throws but notifies no one.
    val notifier: SessionExpiredNotifier? =
        call.request.attributes.getOrNull(sessionExpiredNotifierAttributeKey)
    val text = bodyAsText()
    // Invalid JSON or data of the wrong shape fails here with the serialization exception, before
    // any code is checked.
    val envelope = appJson.decodeFromString<ApiEnvelope<T>>(text)
    val code = envelope.code
    if (code in SUCCESS_CODES) {
        // A success code with null data is still treated as a failure.
        return envelope.data
            ?: throw ApiBusinessException(envelope.code, "\u54cd\u5e94\u6570\u636e\u4e3a\u7a7a")
    }
    if (code !in SESSION_EXPIRED_CODES) {
        // Any code outside both sets becomes a business error, and the server message is passed
        // through toSafeUserMessage first.
        throw ApiBusinessException(envelope.code, envelope.message.toSafeUserMessage())
    }
    // The notifier runs before the throw, so it fires even if the caller catches the exception.
    notifier?.onSessionExpired()
    throw SessionExpiredException(
        envelope.code,
        "\u767b\u5f55\u72b6\u6001\u5df2\u5931\u6548\uff0c\u8bf7\u91cd\u65b0\u767b\u5f55",
    )
}
