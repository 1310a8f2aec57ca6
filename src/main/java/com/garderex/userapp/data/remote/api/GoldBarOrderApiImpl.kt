/*
 * Wraps the gold bar order HTTP endpoints in suspend calls. Each call sends one request, reads the
 * body as text and decodes it into an ApiEnvelope around a DTO specific to that endpoint. Every
 * method then branches the same way on envelope.code. A success code returns the mapped data. A
 * session-expired code first fires the notifier stored on the request's attributes and then throws
 * SessionExpiredException. Any other code throws ApiBusinessException with the message passed
 * through toSafeUserMessage. The injected HttpClient is the only shared state, so the methods can
 * be called in any order.
 */
package com.garderex.userapp.data.remote.api

import com.garderex.userapp.core.network.ApiBusinessException
import com.garderex.userapp.core.network.ApiEnvelope
import com.garderex.userapp.core.network.SESSION_EXPIRED_CODES
import com.garderex.userapp.core.network.SUCCESS_CODES
import com.garderex.userapp.core.network.SessionExpiredException
import com.garderex.userapp.core.network.appJson
import com.garderex.userapp.core.network.sessionExpiredNotifierAttributeKey
import com.garderex.userapp.core.util.toSafeUserMessage
import com.garderex.userapp.data.remote.dto.GoldBarInstantPayResponseDto
import com.garderex.userapp.data.remote.dto.GoldBarInventoryListDto
import com.garderex.userapp.data.remote.dto.GoldBarPayConfirmRequestDto
import com.garderex.userapp.data.remote.dto.GoldBarPayConfirmResponseDto
import com.garderex.userapp.data.remote.dto.GoldBarProductDetailDto
import com.garderex.userapp.data.remote.dto.GoldBarProductListDto
import com.garderex.userapp.data.remote.dto.toReceivingAccount
import com.garderex.userapp.data.remote.dto.toGoldBarSpec
import com.garderex.userapp.domain.model.GoldBarSpec
import com.garderex.userapp.domain.model.ReceivingAccount
import io.ktor.client.HttpClient
import io.ktor.client.request.get
import io.ktor.client.request.parameter
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.contentType

/** 金条订单相关接口：收款账户、商品列表/详情、即时下单与支付确认 */
class GoldBarOrderApiImpl(
    private val client: HttpClient,
) : GoldBarOrderApi {

    /**
     * metalCode is used only to pick an entry from the inventory list; the request itself carries
     * no parameter.
     */
    override suspend fun getReceivingAccount(metalCode: Int): ReceivingAccount {
        val resp = client.get("gold-bar/inventory/list")
        // The notifier is fetched before decoding so the session-expired branch can call it;
        // getOrNull means a request without the attribute still throws but notifies nobody.
        val notify = resp.call.request.attributes.getOrNull(sessionExpiredNotifierAttributeKey)
        val body = resp.bodyAsText()
        val envelope = appJson.decodeFromString(
            ApiEnvelope.serializer(GoldBarInventoryListDto.serializer()),
            body,
        )
        when {
            envelope.code in SUCCESS_CODES -> {
                // A success code with null data is treated as a business error rather than an
                // empty result.
                val data = envelope.data ?: throw ApiBusinessException(envelope.code, "响应数据为空")
                // list is preferred over records; if both are null the search runs on an empty
                // list and falls through to the fallback account.
                val list = data.list ?: data.records ?: emptyList()
                // The metal code is read as toReceivingAccount reads it
                val matched = list.firstOrNull { it.toReceivingAccount().metalCode == metalCode }
                // The first matching entry wins. For example, an entry with metalCode 0 and
                // metalCodeSnake null counts as code 1 and matches a request for 1. If nothing
                // matches, an account holding only the requested metalCode and two nulls is
                // returned instead of throwing.
                return matched?.toReceivingAccount() ?: ReceivingAccount(metalCode, null, null)
            }
            envelope.code in SESSION_EXPIRED_CODES -> {
                // The notifier runs before the throw, so expiry is reported even if the caller
                // catches the exception.
                notify?.onSessionExpired()
                throw SessionExpiredException(envelope.code, "登录状态已失效，请重新登录")
            }
            else -> throw ApiBusinessException(envelope.code, envelope.message.toSafeUserMessage())
        }
    }

    override suspend fun getProductDetail(productId: Long): ReceivingAccount {
        // productId is placed in the path, not sent as a query parameter.
        val resp = client.get("gold-bar/product/detail/$productId")
        val notify = resp.call.request.attributes.getOrNull(sessionExpiredNotifierAttributeKey)
        val body = resp.bodyAsText()
        val envelope = appJson.decodeFromString(
            ApiEnvelope.serializer(GoldBarProductDetailDto.serializer()),
            body,
        )
        return when {
            // The detail DTO is converted with the same toReceivingAccount name that the inventory
            // lookup uses.
            envelope.code in SUCCESS_CODES ->
                (envelope.data ?: throw ApiBusinessException(envelope.code, "响应数据为空"))
                    .toReceivingAccount()
            envelope.code in SESSION_EXPIRED_CODES -> {
                notify?.onSessionExpired()
                throw SessionExpiredException(envelope.code, "登录状态已失效，请重新登录")
            }
            else -> throw ApiBusinessException(envelope.code, envelope.message.toSafeUserMessage())
        }
    }

    override suspend fun getProductList(categoryId: Long?): List<GoldBarSpec> {
        val resp = client.get("gold-bar/product/list") {
            // The query parameter is added only when categoryId is non-null; null requests the
            // list without a category filter.
            categoryId?.let { parameter("categoryId", it) }
        }
        val notify = resp.call.request.attributes.getOrNull(sessionExpiredNotifierAttributeKey)
        val body = resp.bodyAsText()
        val envelope = appJson.decodeFromString(
            ApiEnvelope.serializer(GoldBarProductListDto.serializer()),
            body,
        )
        return when {
            envelope.code in SUCCESS_CODES -> {
                val data = envelope.data ?: throw ApiBusinessException(envelope.code, "响应数据为空")
                val list = data.list ?: data.records ?: emptyList()
                // Entries keep their server order; a success response with no entries yields an
                // empty list, not an error.
                list.map { it.toGoldBarSpec() }
            }
            envelope.code in SESSION_EXPIRED_CODES -> {
                notify?.onSessionExpired()
                throw SessionExpiredException(envelope.code, "登录状态已失效，请重新登录")
            }
            else -> throw ApiBusinessException(envelope.code, envelope.message.toSafeUserMessage())
        }
    }

    override suspend fun createInstantPayOrder(
        data: Map<String, String>,
    ): GoldBarInstantPayResponseDto {
        val resp = client.post("user/recharge/buy-gold-instant") {
            // The JSON content type is set before setBody so the map is sent as a JSON object.
            contentType(ContentType.Application.Json)
            setBody(data)
        }
        val notify = resp.call.request.attributes.getOrNull(sessionExpiredNotifierAttributeKey)
        val body = resp.bodyAsText()
        val envelope = appJson.decodeFromString(
            ApiEnvelope.serializer(GoldBarInstantPayResponseDto.serializer()),
            body,
        )
        return when {
            // The decoded DTO is returned unchanged, leaving its fields for the caller to read.
            envelope.code in SUCCESS_CODES ->
                envelope.data ?: throw ApiBusinessException(envelope.code, "响应数据为空")
            envelope.code in SESSION_EXPIRED_CODES -> {
                notify?.onSessionExpired()
                throw SessionExpiredException(envelope.code, "登录状态已失效，请重新登录")
            }
            else -> throw ApiBusinessException(envelope.code, envelope.message.toSafeUserMessage())
        }
    }

    override suspend fun confirmPay(
        orderNo: String,
        payChannel: String,
    ): Boolean {
        // The request body carries only the order number and the chosen pay channel.
        val request = GoldBarPayConfirmRequestDto(orderNo = orderNo, payChannel = payChannel)
        val resp = client.post("gold-bar/order/confirm-pay") {
            contentType(ContentType.Application.Json)
            setBody(request)
        }
        val notify = resp.call.request.attributes.getOrNull(sessionExpiredNotifierAttributeKey)
        val body = resp.bodyAsText()
        val envelope = appJson.decodeFromString(
            ApiEnvelope.serializer(GoldBarPayConfirmResponseDto.serializer()),
            body,
        )
        return when {
            envelope.code in SUCCESS_CODES -> {
                val data = envelope.data ?: throw ApiBusinessException(envelope.code, "响应数据为空")
                // Payment counts as done when payStatus is 1 or 2, or when isPaid is true. For
                // example, payStatus 0 with isPaid null gives false, while payStatus 0 with isPaid
                // true gives true.
                data.payStatus == 1 || data.payStatus == 2 || data.isPaid == true
            }
            envelope.code in SESSION_EXPIRED_CODES -> {
                notify?.onSessionExpired()
                throw SessionExpiredException(envelope.code, "登录状态已失效，请重新登录")
            }
            else -> throw ApiBusinessException(envelope.code, envelope.message.toSafeUserMessage())
        }
    }

}
