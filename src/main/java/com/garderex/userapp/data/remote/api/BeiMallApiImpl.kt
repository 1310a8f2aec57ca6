/*
 * Wraps the mall's HTTP endpoints on a Ktor HttpClient and turns each reply into a typed result or
 * an exception. Every data-returning call follows one path: send the request, read the whole body
 * as text, decode it with appJson into an ApiEnvelope parameterized by the call's DTO serializer,
 * then branch on the envelope code. A success code yields the data, a session-expired code
 * triggers the notifier attached to the request and throws SessionExpiredException, and any other
 * code throws ApiBusinessException. Calls that return nothing hand the response to checkEnvelope
 * instead. The only state is the injected client, so calls can run in any order.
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
import com.garderex.userapp.data.remote.dto.BeiMallCategoryProductsDto
import com.garderex.userapp.data.remote.dto.BeiMallDeductionPageDto
import com.garderex.userapp.data.remote.dto.BeiMallHomeDto
import com.garderex.userapp.data.remote.dto.BeiMallPurchaseCouponRequest
import com.garderex.userapp.data.remote.dto.BeiMallSignInfoDto
import com.garderex.userapp.data.remote.dto.ProductDetailDataDto

import io.ktor.client.HttpClient
import io.ktor.client.request.get
import io.ktor.client.request.parameter
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.contentType

/**
 * Stateless apart from the client, so one instance can serve concurrent coroutines, because each
 * call keeps its response in locals.
 */
class BeiMallApiImpl(private val client: HttpClient) : BeiMallApi {

    /**
     * Pages through the home product list, with page and limit passed through unchecked as query
     * parameters.
     */
    override suspend fun getHome(page: Int, limit: Int): BeiMallHomeDto {
        return client.get("index/product/backup/5") {
            parameter("page", page)
            parameter("limit", limit)
        }.let { resp ->
            val notifier = resp.call.request.attributes.getOrNull(sessionExpiredNotifierAttributeKey)
            // The body is read as text so that the envelope can be decoded with an explicit
            // generic serializer; malformed JSON makes decodeFromString throw a serialization
            // exception rather than an API exception.
            val body = resp.bodyAsText()
            val json = appJson
            val envelope = json.decodeFromString(ApiEnvelope.serializer(BeiMallHomeDto.serializer()), body)
            val code = envelope.code
            when {
                // A success code with null data still throws, carrying the success code, so
                // callers never receive a null DTO.
                code in SUCCESS_CODES -> envelope.data ?: throw ApiBusinessException(envelope.code, "\u54cd\u5e94\u6570\u636e\u4e3a\u7a7a")
                code in SESSION_EXPIRED_CODES -> {
                    // The notifier comes from the request attributes and may be absent; then no
                    // notification is sent, but the SessionExpiredException below is still thrown.
                    notifier?.onSessionExpired()
                    throw SessionExpiredException(envelope.code, "\u767b\u5f55\u72b6\u6001\u5df2\u5931\u6548\uff0c\u8bf7\u91cd\u65b0\u767b\u5f55")
                }
                else -> throw ApiBusinessException(envelope.code, envelope.message.toSafeUserMessage())
            }
        }
    }

    /**
     * Same envelope handling as getHome, but scoped to one category whose id is placed directly in
     * the path.
     */
    override suspend fun getProductsByCategory(
        categoryId: Long,
        page: Int,
        limit: Int,
    ): BeiMallCategoryProductsDto {
        // For categoryId 12 the request path becomes index/product/category/12, with page and
        // limit added as query parameters.
        return client.get("index/product/category/$categoryId") {
            parameter("page", page)
            parameter("limit", limit)
        }.let { resp ->
            val notifier = resp.call.request.attributes.getOrNull(sessionExpiredNotifierAttributeKey)
            val body = resp.bodyAsText()
            val json = appJson
            val envelope = json.decodeFromString(ApiEnvelope.serializer(BeiMallCategoryProductsDto.serializer()), body)
            val code = envelope.code
            when {
                code in SUCCESS_CODES -> envelope.data ?: throw ApiBusinessException(envelope.code, "\u54cd\u5e94\u6570\u636e\u4e3a\u7a7a")
                code in SESSION_EXPIRED_CODES -> {
                    notifier?.onSessionExpired()
                    throw SessionExpiredException(envelope.code, "\u767b\u5f55\u72b6\u6001\u5df2\u5931\u6548\uff0c\u8bf7\u91cd\u65b0\u767b\u5f55")
                }
                else -> throw ApiBusinessException(envelope.code, envelope.message.toSafeUserMessage())
            }
        }
    }

    /**
     * Fetches one product's detail; only the id in the path varies between calls.
     */
    override suspend fun getProductDetail(productId: Long): ProductDetailDataDto {
        return client.get("product/detail/$productId") {
            parameter("type", "")
        }.let { resp ->
            val notifier = resp.call.request.attributes.getOrNull(sessionExpiredNotifierAttributeKey)
            val body = resp.bodyAsText()
            val json = appJson
            val envelope = json.decodeFromString(ApiEnvelope.serializer(ProductDetailDataDto.serializer()), body)
            val code = envelope.code
            when {
                code in SUCCESS_CODES -> envelope.data ?: throw ApiBusinessException(envelope.code, "\u54cd\u5e94\u6570\u636e\u4e3a\u7a7a")
                code in SESSION_EXPIRED_CODES -> {
                    notifier?.onSessionExpired()
                    throw SessionExpiredException(envelope.code, "\u767b\u5f55\u72b6\u6001\u5df2\u5931\u6548\uff0c\u8bf7\u91cd\u65b0\u767b\u5f55")
                }
                else -> throw ApiBusinessException(envelope.code, envelope.message.toSafeUserMessage())
            }
        }
    }

    /**
     * Returns nothing, so success is signalled only by checkEnvelope returning without throwing.
     */
    override suspend fun exchangeCouponProduct(productId: Long) {
        val resp = client.post("pay/purchaseCouponProduct") {
            contentType(ContentType.Application.Json)
            // The product id is wrapped in BeiMallPurchaseCouponRequest and sent as a JSON body,
            // as declared by the content type set above.
            setBody(BeiMallPurchaseCouponRequest(productId))
        }
        resp.checkEnvelope()
    }

    /**
     * Same request body and checking as exchangeCouponProduct; only the endpoint differs, so the
     * two stay interchangeable for callers.
     */
    override suspend fun exchangeGoldBeadCouponProduct(productId: Long) {
        val resp = client.post("pay/purchaseJzCouponProduct") {
            contentType(ContentType.Application.Json)
            setBody(BeiMallPurchaseCouponRequest(productId))
        }
        resp.checkEnvelope()
    }

    /**
     * Uses POST with no body, yet decodes the reply exactly like the GET readers.
     */
    override suspend fun getSignInfo(): BeiMallSignInfoDto {
        return client.post("user/sign/user").let { resp ->
            val notifier = resp.call.request.attributes.getOrNull(sessionExpiredNotifierAttributeKey)
            val body = resp.bodyAsText()
            val json = appJson
            // The envelope is typed with BeiMallSignInfoDto, so a success reply whose data lacks
            // that shape fails at decoding rather than at the code check.
            val envelope = json.decodeFromString(ApiEnvelope.serializer(BeiMallSignInfoDto.serializer()), body)
            val code = envelope.code
            when {
                code in SUCCESS_CODES -> envelope.data ?: throw ApiBusinessException(envelope.code, "\u54cd\u5e94\u6570\u636e\u4e3a\u7a7a")
                code in SESSION_EXPIRED_CODES -> {
                    notifier?.onSessionExpired()
                    throw SessionExpiredException(envelope.code, "\u767b\u5f55\u72b6\u6001\u5df2\u5931\u6548\uff0c\u8bf7\u91cd\u65b0\u767b\u5f55")
                }
                else -> throw ApiBusinessException(envelope.code, envelope.message.toSafeUserMessage())
            }
        }
    }

    /**
     * Performs the sign-in with a plain GET and, like the exchange calls, gives no data back
     * beyond what checkEnvelope enforces.
     */
    override suspend fun signIn() {
        val resp = client.get("user/sign/integral")
        resp.checkEnvelope()
    }

    /**
     * Pages through deduction records using the same page and limit parameters as the other
     * listing calls.
     */
    override suspend fun getDeductionRecords(page: Int, limit: Int): BeiMallDeductionPageDto {
        return client.get("user/integral/deduction/records") {
            parameter("page", page)
            parameter("limit", limit)
        }.let { resp ->
            val notifier = resp.call.request.attributes.getOrNull(sessionExpiredNotifierAttributeKey)
            val body = resp.bodyAsText()
            val json = appJson
            val envelope = json.decodeFromString(ApiEnvelope.serializer(BeiMallDeductionPageDto.serializer()), body)
            val code = envelope.code
            when {
                code in SUCCESS_CODES -> envelope.data ?: throw ApiBusinessException(envelope.code, "\u54cd\u5e94\u6570\u636e\u4e3a\u7a7a")
                code in SESSION_EXPIRED_CODES -> {
                    // The notifier runs before the throw, so session-expiry handling happens even
                    // if the caller catches and ignores the exception.
                    notifier?.onSessionExpired()
                    throw SessionExpiredException(envelope.code, "\u767b\u5f55\u72b6\u6001\u5df2\u5931\u6548\uff0c\u8bf7\u91cd\u65b0\u767b\u5f55")
                }
                else -> throw ApiBusinessException(envelope.code, envelope.message.toSafeUserMessage())
            }
        }
    }
}
