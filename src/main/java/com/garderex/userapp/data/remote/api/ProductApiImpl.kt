/*
 * Fetches the product catalogue (lists, detail, categories, search keywords and reviews) over
 * Ktor. Every method follows the same path: it sends a GET marked with skipAuth(), reads an
 * optional SessionExpiredNotifier from the request attributes, and decodes the body text as an
 * ApiEnvelope wrapping the method's DTO. It then branches on the envelope code. A success code
 * returns the payload, a session-expired code notifies and then throws SessionExpiredException,
 * and any other code throws ApiBusinessException with the server message passed through
 * toSafeUserMessage().
 */
package com.garderex.userapp.data.remote.api

import com.garderex.userapp.core.network.ApiBusinessException
import com.garderex.userapp.core.network.ApiEnvelope
import com.garderex.userapp.core.network.SESSION_EXPIRED_CODES
import com.garderex.userapp.core.network.SUCCESS_CODES
import com.garderex.userapp.core.network.SessionExpiredException
import com.garderex.userapp.core.network.SessionExpiredNotifier
import com.garderex.userapp.core.network.appJson
import com.garderex.userapp.core.network.sessionExpiredNotifierAttributeKey
import com.garderex.userapp.core.network.skipAuth
import com.garderex.userapp.core.util.toSafeUserMessage
import com.garderex.userapp.data.remote.dto.CategoryDto
import com.garderex.userapp.data.remote.dto.ProductDetailDataDto
import com.garderex.userapp.data.remote.dto.ProductDto
import com.garderex.userapp.data.remote.dto.ProductListDataDto
import com.garderex.userapp.data.remote.dto.ProductReviewPageDto
import com.garderex.userapp.data.remote.dto.SearchKeywordDto

import io.ktor.client.HttpClient
import io.ktor.client.request.get
import io.ktor.client.request.parameter
import io.ktor.client.statement.bodyAsText

import kotlinx.serialization.builtins.ListSerializer

/**
 * All methods share the injected client, so relative paths such as "products" resolve against
 * whatever base URL that client carries.
 */
class ProductApiImpl(private val client: HttpClient) : ProductApi {
    override suspend fun getProducts(
        categoryId: Long?,
        page: Int,
        limit: Int,
        keyword: String?,
    ): List<ProductDto> {
        val response = client.get("products") {
            skipAuth()
            parameter("page", page)
            parameter("limit", limit)
            // A null categoryId leaves out cid entirely, so the server applies no category filter.
            if (categoryId != null) parameter("cid", categoryId)
            // Blank keywords are dropped as well as null ones: keyword "  " sends no keyword
            // parameter.
            if (!keyword.isNullOrBlank()) parameter("keyword", keyword)
        }
        // getOrNull returns null when no notifier was attached to this request, and the
        // session-expired branch then only throws.
        val notifier: SessionExpiredNotifier? = response.call.request.attributes.getOrNull(sessionExpiredNotifierAttributeKey)
        // The body is decoded without checking the HTTP status here, so the outcome in this method
        // depends on the envelope code alone.
        val data = appJson.decodeFromString(ApiEnvelope.serializer(ProductListDataDto.serializer()), response.bodyAsText())
        return when {
            // An empty list is a valid success result; only a missing data field becomes an
            // ApiBusinessException.
            data.code in SUCCESS_CODES -> data.data?.list ?: throw ApiBusinessException(data.code, "响应数据为空")
            data.code in SESSION_EXPIRED_CODES -> {
                // The notifier runs before the throw, so it fires even if the caller catches and
                // discards the SessionExpiredException.
                notifier?.onSessionExpired()
                throw SessionExpiredException(data.code, "登录状态已失效，请重新登录")
            }
            else -> throw ApiBusinessException(data.code, data.message.toSafeUserMessage())
        }
    }

    override suspend fun getProductDetail(id: Long, type: String?): ProductDetailDataDto {
        val response = client.get("product/detail/$id") {
            skipAuth()
            // Unlike cid and keyword in getProducts, a null type is still sent, as an empty value
            // ("type=").
            parameter("type", type ?: "")
        }
        val notifier: SessionExpiredNotifier? = response.call.request.attributes.getOrNull(sessionExpiredNotifierAttributeKey)
        val data = appJson.decodeFromString(ApiEnvelope.serializer(ProductDetailDataDto.serializer()), response.bodyAsText())
        return when {
            data.code in SUCCESS_CODES -> {
                // productInfo 为空时用传入的 id 构造一个最小占位
                val detail = data.data ?: throw ApiBusinessException(data.code, "响应数据为空")
                // For example, id 42 with a null productInfo returns the same detail with
                // productInfo = ProductDto(id = 42), and every other ProductDto field keeps its
                // default.
                if (detail.productInfo != null) detail
                else detail.copy(productInfo = ProductDto(id = id))
            }
            data.code in SESSION_EXPIRED_CODES -> {
                notifier?.onSessionExpired()
                throw SessionExpiredException(data.code, "登录状态已失效，请重新登录")
            }
            else -> throw ApiBusinessException(data.code, data.message.toSafeUserMessage())
        }
    }

    override suspend fun getCategories(): List<CategoryDto> {
        val response = client.get("category") { skipAuth() }
        val notifier: SessionExpiredNotifier? = response.call.request.attributes.getOrNull(sessionExpiredNotifierAttributeKey)
        // ListSerializer means the envelope's data is expected to be a bare JSON array of
        // categories rather than an object holding a list.
        val data = appJson.decodeFromString(ApiEnvelope.serializer(ListSerializer(CategoryDto.serializer())), response.bodyAsText())
        return when {
            data.code in SUCCESS_CODES -> data.data ?: throw ApiBusinessException(data.code, "响应数据为空")
            data.code in SESSION_EXPIRED_CODES -> {
                notifier?.onSessionExpired()
                throw SessionExpiredException(data.code, "登录状态已失效，请重新登录")
            }
            else -> throw ApiBusinessException(data.code, data.message.toSafeUserMessage())
        }
    }

    override suspend fun getSearchKeywords(): List<SearchKeywordDto> {
        val response = client.get("search/keyword") { skipAuth() }
        val notifier: SessionExpiredNotifier? = response.call.request.attributes.getOrNull(sessionExpiredNotifierAttributeKey)
        val data = appJson.decodeFromString(ApiEnvelope.serializer(ListSerializer(SearchKeywordDto.serializer())), response.bodyAsText())
        return when {
            data.code in SUCCESS_CODES -> data.data ?: throw ApiBusinessException(data.code, "响应数据为空")
            data.code in SESSION_EXPIRED_CODES -> {
                notifier?.onSessionExpired()
                throw SessionExpiredException(data.code, "登录状态已失效，请重新登录")
            }
            else -> throw ApiBusinessException(data.code, data.message.toSafeUserMessage())
        }
    }

    /**
     * Here type is an Int sent as-is, while getProductDetail takes a nullable String; page and
     * limit are passed through without range checks.
     */
    override suspend fun getProductReviews(productId: Long, type: Int, page: Int, limit: Int): ProductReviewPageDto {
        val response = client.get("reply/list/$productId") {
            skipAuth()
            parameter("type", type)
            parameter("page", page)
            parameter("limit", limit)
        }
        val notifier: SessionExpiredNotifier? = response.call.request.attributes.getOrNull(sessionExpiredNotifierAttributeKey)
        val data = appJson.decodeFromString(ApiEnvelope.serializer(ProductReviewPageDto.serializer()), response.bodyAsText())
        return when {
            data.code in SUCCESS_CODES -> data.data ?: throw ApiBusinessException(data.code, "响应数据为空")
            data.code in SESSION_EXPIRED_CODES -> {
                notifier?.onSessionExpired()
                throw SessionExpiredException(data.code, "登录状态已失效，请重新登录")
            }
            else -> throw ApiBusinessException(data.code, data.message.toSafeUserMessage())
        }
    }
}
