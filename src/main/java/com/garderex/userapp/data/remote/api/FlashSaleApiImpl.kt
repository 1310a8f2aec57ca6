/*
 * Wraps each flash-sale endpoint as a suspend call on one shared Ktor HttpClient. Most methods
 * follow the same path: build the request, read the body as text, decode it with appJson into an
 * ApiEnvelope of the expected DTO, then map the envelope code to a returned value or an exception.
 * Only the two product calls mark themselves with skipAuth(); the order calls leave the request to
 * the client's default handling. The session-expired notifier travels in the request attributes,
 * so whatever installed it on the client decides what expiry does. The two Unit-returning calls
 * hand code checking to checkEnvelope instead.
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
import com.garderex.userapp.data.remote.dto.FlashSaleCreateOrderResultDto
import com.garderex.userapp.data.remote.dto.FlashSaleGroupListWrapperDto
import com.garderex.userapp.data.remote.dto.FlashSaleOrderCreateRequest
import com.garderex.userapp.data.remote.dto.FlashSaleOrderListRequest
import com.garderex.userapp.data.remote.dto.FlashSaleOrderListWrapperDto
import com.garderex.userapp.data.remote.dto.FlashSaleOrderPayRequest
import com.garderex.userapp.data.remote.dto.FlashSalePayResultDto
import com.garderex.userapp.data.remote.dto.FlashSalePreOrderRequest
import com.garderex.userapp.data.remote.dto.FlashSalePreOrderResultDto
import com.garderex.userapp.data.remote.dto.FlashSaleProductDetailWrapperDto
import com.garderex.userapp.data.remote.dto.FlashSaleProductGroupRequest
import com.garderex.userapp.data.remote.dto.FlashSaleSetAddressRequest
import com.garderex.userapp.data.remote.dto.FlashSaleSetAddressResultDto
import com.garderex.userapp.data.remote.dto.FlashSaleSuccessCallbackRequest

import io.ktor.client.HttpClient
import io.ktor.client.request.get
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.contentType

/**
 * 闪购 API 的 Ktor 实现。
 *
 * 错误映射逻辑：
 * - code 属于 SUCCESS_CODES → 从 data 字段提取数据并返回（data 为空时抛出 ApiBusinessException）
 * - code 属于 SESSION_EXPIRED_CODES → 通知会话失效并抛出 SessionExpiredException
 * - 其他 code → 抛出 ApiBusinessException（消息经过安全处理后提示用户）
 */
class FlashSaleApiImpl(
    private val client: HttpClient,
) : FlashSaleApi {

    /**
     * Sends the request DTO as a JSON body. If the code is a success code but data is null, this
     * throws ApiBusinessException carrying that code and a fixed message, rather than returning
     * null.
     */
    override suspend fun getProductGroup(request: FlashSaleProductGroupRequest): FlashSaleGroupListWrapperDto {
        val response = client.post("seckill/product/group") {
            skipAuth()
            contentType(ContentType.Application.Json)
            setBody(request)
        }
        // The notifier is read from the attributes of the request that was actually sent.
        // getOrNull yields null when no notifier was attached, and the expiry branch then throws
        // without notifying anyone.
        val notifier = response.call.request.attributes.getOrNull(sessionExpiredNotifierAttributeKey)
        val rawBody = response.bodyAsText()
        // The body is decoded from raw text, so a malformed or unexpected body fails here with the
        // serializer's own exception. It never reaches the ApiBusinessException mapping.
        val envelope = appJson.decodeFromString<ApiEnvelope<FlashSaleGroupListWrapperDto>>(rawBody)
        // The branches are tested in order: success first, then session expiry, then everything
        // else. A code listed in both SUCCESS_CODES and SESSION_EXPIRED_CODES is therefore treated
        // as success.
        return when {
            envelope.code in SUCCESS_CODES -> envelope.data ?: throw ApiBusinessException(envelope.code, "响应数据为空")
            envelope.code in SESSION_EXPIRED_CODES -> {
                notifier?.onSessionExpired()
                // The thrown message is fixed, and the server's envelope.message is discarded in
                // this branch. Only the final branch passes the server text through
                // toSafeUserMessage.
                throw SessionExpiredException(envelope.code, "登录状态已失效，请重新登录")
            }
            else -> throw ApiBusinessException(envelope.code, envelope.message.toSafeUserMessage())
        }
    }

    /**
     * A GET with no body; the id goes straight into the path. For example, id 42 requests
     * "seckill/product/detail/42". It is marked with skipAuth() like the group call.
     */
    override suspend fun getProductDetail(id: Long): FlashSaleProductDetailWrapperDto {
        val response = client.get("seckill/product/detail/$id") {
            skipAuth()
        }
        val notifier = response.call.request.attributes.getOrNull(sessionExpiredNotifierAttributeKey)
        val rawBody = response.bodyAsText()
        val envelope = appJson.decodeFromString<ApiEnvelope<FlashSaleProductDetailWrapperDto>>(rawBody)
        return when {
            envelope.code in SUCCESS_CODES -> envelope.data ?: throw ApiBusinessException(envelope.code, "响应数据为空")
            envelope.code in SESSION_EXPIRED_CODES -> {
                notifier?.onSessionExpired()
                throw SessionExpiredException(envelope.code, "登录状态已失效，请重新登录")
            }
            else -> throw ApiBusinessException(envelope.code, envelope.message.toSafeUserMessage())
        }
    }

    /**
     * Unlike the two product calls, this one does not call skipAuth(). Its envelope handling is
     * identical, and it returns the pre-order result DTO.
     */
    override suspend fun preOrder(request: FlashSalePreOrderRequest): FlashSalePreOrderResultDto {
        val response = client.post("seckill/order/pre/order") {
            contentType(ContentType.Application.Json)
            setBody(request)
        }
        val notifier = response.call.request.attributes.getOrNull(sessionExpiredNotifierAttributeKey)
        val rawBody = response.bodyAsText()
        val envelope = appJson.decodeFromString<ApiEnvelope<FlashSalePreOrderResultDto>>(rawBody)
        return when {
            envelope.code in SUCCESS_CODES -> envelope.data ?: throw ApiBusinessException(envelope.code, "响应数据为空")
            envelope.code in SESSION_EXPIRED_CODES -> {
                notifier?.onSessionExpired()
                throw SessionExpiredException(envelope.code, "登录状态已失效，请重新登录")
            }
            else -> throw ApiBusinessException(envelope.code, envelope.message.toSafeUserMessage())
        }
    }

    /**
     * The preOrderNo string is inserted into the path as given, with no encoding in this method. A
     * value containing "/" would change the requested path. It decodes into the same DTO type that
     * preOrder returns.
     */
    override suspend fun loadPreOrder(preOrderNo: String): FlashSalePreOrderResultDto {
        // There is no request block here, so no skipAuth() and no body. The request carries only
        // the client's defaults.
        val response = client.get("seckill/order/load/pre/$preOrderNo")
        val notifier = response.call.request.attributes.getOrNull(sessionExpiredNotifierAttributeKey)
        val rawBody = response.bodyAsText()
        val envelope = appJson.decodeFromString<ApiEnvelope<FlashSalePreOrderResultDto>>(rawBody)
        return when {
            envelope.code in SUCCESS_CODES -> envelope.data ?: throw ApiBusinessException(envelope.code, "响应数据为空")
            envelope.code in SESSION_EXPIRED_CODES -> {
                notifier?.onSessionExpired()
                throw SessionExpiredException(envelope.code, "登录状态已失效，请重新登录")
            }
            else -> throw ApiBusinessException(envelope.code, envelope.message.toSafeUserMessage())
        }
    }

    /**
     * Posts the address request as JSON and returns the decoded result DTO. A null data on a
     * success code throws instead of returning.
     */
    override suspend fun setAddress(request: FlashSaleSetAddressRequest): FlashSaleSetAddressResultDto {
        val response = client.post("seckill/order/set/address") {
            contentType(ContentType.Application.Json)
            setBody(request)
        }
        val notifier = response.call.request.attributes.getOrNull(sessionExpiredNotifierAttributeKey)
        val rawBody = response.bodyAsText()
        val envelope = appJson.decodeFromString<ApiEnvelope<FlashSaleSetAddressResultDto>>(rawBody)
        return when {
            envelope.code in SUCCESS_CODES -> envelope.data ?: throw ApiBusinessException(envelope.code, "响应数据为空")
            envelope.code in SESSION_EXPIRED_CODES -> {
                notifier?.onSessionExpired()
                throw SessionExpiredException(envelope.code, "登录状态已失效，请重新登录")
            }
            else -> throw ApiBusinessException(envelope.code, envelope.message.toSafeUserMessage())
        }
    }

    /**
     * Posts the order-creation request as JSON. Errors are mapped exactly as in the other typed
     * calls: success returns data, a session-expired code notifies and throws
     * SessionExpiredException, and any other code throws ApiBusinessException.
     */
    override suspend fun createOrder(request: FlashSaleOrderCreateRequest): FlashSaleCreateOrderResultDto {
        val response = client.post("seckill/order/create") {
            contentType(ContentType.Application.Json)
            setBody(request)
        }
        val notifier = response.call.request.attributes.getOrNull(sessionExpiredNotifierAttributeKey)
        val rawBody = response.bodyAsText()
        val envelope = appJson.decodeFromString<ApiEnvelope<FlashSaleCreateOrderResultDto>>(rawBody)
        return when {
            envelope.code in SUCCESS_CODES -> envelope.data ?: throw ApiBusinessException(envelope.code, "响应数据为空")
            envelope.code in SESSION_EXPIRED_CODES -> {
                notifier?.onSessionExpired()
                throw SessionExpiredException(envelope.code, "登录状态已失效，请重新登录")
            }
            else -> throw ApiBusinessException(envelope.code, envelope.message.toSafeUserMessage())
        }
    }

    /**
     * Posts the payment request and returns the pay result DTO. This uses the same three-way code
     * mapping as every typed call in this class.
     */
    override suspend fun payOrder(request: FlashSaleOrderPayRequest): FlashSalePayResultDto {
        val response = client.post("seckill/order/payment") {
            contentType(ContentType.Application.Json)
            setBody(request)
        }
        val notifier = response.call.request.attributes.getOrNull(sessionExpiredNotifierAttributeKey)
        val rawBody = response.bodyAsText()
        val envelope = appJson.decodeFromString<ApiEnvelope<FlashSalePayResultDto>>(rawBody)
        return when {
            envelope.code in SUCCESS_CODES -> envelope.data ?: throw ApiBusinessException(envelope.code, "响应数据为空")
            envelope.code in SESSION_EXPIRED_CODES -> {
                notifier?.onSessionExpired()
                throw SessionExpiredException(envelope.code, "登录状态已失效，请重新登录")
            }
            else -> throw ApiBusinessException(envelope.code, envelope.message.toSafeUserMessage())
        }
    }

    /**
     * This method returns nothing, so it does not decode a typed envelope. It leaves judging the
     * response to checkEnvelope, and any result data is ignored.
     */
    override suspend fun paymentCallback(request: FlashSaleSuccessCallbackRequest) {
        val response = client.post("seckill/order/successful/callback") {
            contentType(ContentType.Application.Json)
            setBody(request)
        }
        // Whatever checkEnvelope throws propagates unchanged to the caller of paymentCallback.
        response.checkEnvelope()
    }

    /**
     * Posts the list request as JSON. A null data on a success code becomes ApiBusinessException,
     * not an empty list.
     */
    override suspend fun getOrderList(request: FlashSaleOrderListRequest): FlashSaleOrderListWrapperDto {
        val response = client.post("seckill/order/list") {
            contentType(ContentType.Application.Json)
            setBody(request)
        }
        val notifier = response.call.request.attributes.getOrNull(sessionExpiredNotifierAttributeKey)
        val rawBody = response.bodyAsText()
        val envelope = appJson.decodeFromString<ApiEnvelope<FlashSaleOrderListWrapperDto>>(rawBody)
        return when {
            envelope.code in SUCCESS_CODES -> envelope.data ?: throw ApiBusinessException(envelope.code, "响应数据为空")
            envelope.code in SESSION_EXPIRED_CODES -> {
                notifier?.onSessionExpired()
                throw SessionExpiredException(envelope.code, "登录状态已失效，请重新登录")
            }
            else -> throw ApiBusinessException(envelope.code, envelope.message.toSafeUserMessage())
        }
    }

    /**
     * A GET with the id interpolated into the path, for example 7 gives
     * "seckill/product/seckillOrders/7". The response is only checked through checkEnvelope, and
     * nothing is returned.
     */
    override suspend fun rollbackStock(id: Long) {
        val response = client.get("seckill/product/seckillOrders/$id")
        response.checkEnvelope()
    }
}
