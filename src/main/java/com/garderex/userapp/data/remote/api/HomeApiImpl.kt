/*
 * Implements HomeApi over a Ktor HttpClient by issuing one GET per method, reading the body as
 * text and decoding it into an ApiEnvelope typed for that endpoint. Each method then branches on
 * the envelope code. Success codes yield mapped domain models, and a null data field becomes an
 * ApiBusinessException. Session-expired codes first fire the notifier stored in the request
 * attributes, then throw SessionExpiredException, and any other code throws ApiBusinessException
 * carrying the server message. The methods share no state beyond the injected client, so they can
 * be called in any order and concurrently.
 */
package com.garderex.userapp.data.remote.api

import com.garderex.userapp.core.network.ApiBusinessException
import com.garderex.userapp.core.network.ApiEnvelope
import com.garderex.userapp.core.network.SESSION_EXPIRED_CODES
import com.garderex.userapp.core.network.SUCCESS_CODES
import com.garderex.userapp.core.network.SessionExpiredException
import com.garderex.userapp.core.network.appJson
import com.garderex.userapp.core.network.sessionExpiredNotifierAttributeKey
import com.garderex.userapp.core.network.skipAuth
import com.garderex.userapp.core.util.toSafeUserMessage
import com.garderex.userapp.data.remote.dto.CategoryRangeItemDto
import com.garderex.userapp.data.remote.dto.GoldBarCategoryDto
import com.garderex.userapp.data.remote.dto.GoldBarProductDetailItemDto
import com.garderex.userapp.data.remote.dto.GoldBarProductDto
import com.garderex.userapp.data.remote.dto.HomeBrandDto
import com.garderex.userapp.data.remote.dto.HomeProductListDataDto
import com.garderex.userapp.data.remote.dto.IndexDataDto
import com.garderex.userapp.data.remote.dto.MerchantProductListDataDto
import com.garderex.userapp.data.remote.dto.MerchantStoreInfoDto
import com.garderex.userapp.data.remote.dto.toDomain
import com.garderex.userapp.domain.model.GoldBarCategory
import com.garderex.userapp.domain.model.GoldBarProduct
import com.garderex.userapp.domain.model.GoldBarProductDetail
import com.garderex.userapp.domain.model.HomeBanner
import com.garderex.userapp.domain.model.HomeBrand
import com.garderex.userapp.domain.model.HomeCategory
import com.garderex.userapp.domain.model.HomeProduct
import com.garderex.userapp.domain.model.MerchantStoreInfo

import io.ktor.client.HttpClient
import io.ktor.client.request.get
import io.ktor.client.request.parameter
import io.ktor.client.statement.bodyAsText

import kotlinx.serialization.decodeFromString

/**
 * Holds only the client, and each call builds its request, decodes and classifies its response
 * locally, so no result or error leaks between calls.
 */
class HomeApiImpl(
    private val client: HttpClient
) : HomeApi {

    /**
     * Fetches the index payload but returns only its banner list, after dropping banners that
     * should not be shown.
     */
    override suspend fun getBanners(): List<HomeBanner> {
        val response = client.get("index") {
            skipAuth()
        }
        // The notifier is looked up in the attributes of the request that was actually sent;
        // getOrNull gives null when none was attached, and then the session-expired branch still
        // throws but triggers no callback.
        val notifier = response.call.request.attributes.getOrNull(sessionExpiredNotifierAttributeKey)
        // Only the envelope code decides the outcome, because the HTTP status is never inspected
        // here. A body that is not valid JSON for this envelope type makes decodeFromString throw
        // a kotlinx serialization exception, which propagates to the caller unchanged.
        val envelope = appJson.decodeFromString<ApiEnvelope<IndexDataDto>>(response.bodyAsText())

        // SUCCESS_CODES is tested before SESSION_EXPIRED_CODES, so a code present in both sets is
        // treated as success.
        return when (envelope.code) {
            in SUCCESS_CODES -> {
                // Only a null data field is an error; an empty banner list passes through and
                // simply yields an empty result.
                val data = envelope.data
                    ?: throw ApiBusinessException(envelope.code, "响应数据为空")
                // A banner is kept when its pic is not blank and its status is null or non-zero.
                // For example, status null or 1 is kept, status 0 is dropped, and pic "  " is
                // dropped whatever the status.
                data.banner
                    .filter { it.pic.isNotBlank() && (it.status == null || it.status != 0) }
                    .map { it.toDomain() }
            }
            in SESSION_EXPIRED_CODES -> {
                // The notifier is told before the exception is thrown, so session cleanup can run
                // even if the caller swallows the exception. The fixed user message replaces
                // whatever the server sent.
                notifier?.onSessionExpired()
                throw SessionExpiredException(envelope.code, "登录状态已失效，请重新登录")
            }
            else -> throw ApiBusinessException(envelope.code, envelope.message.toSafeUserMessage())
        }
    }

    /**
     * Returns the home-page brand selection, ordered by each brand's sort field.
     */
    override suspend fun getHomeBrands(): List<HomeBrand> {
        // This path begins with a slash while most others here are relative, so how the client
        // resolves it against its base URL decides the final address.
        val response = client.get("/api/v2/index/brands") {
            skipAuth()
        }
        val notifier = response.call.request.attributes.getOrNull(sessionExpiredNotifierAttributeKey)
        val envelope = appJson.decodeFromString<ApiEnvelope<List<HomeBrandDto>>>(response.bodyAsText())

        return when (envelope.code) {
            in SUCCESS_CODES -> {
                val data = envelope.data
                    ?: throw ApiBusinessException(envelope.code, "响应数据为空")
                data.mapNotNull { it.toDomain() }.sortedBy { it.sort }
            }
            in SESSION_EXPIRED_CODES -> {
                notifier?.onSessionExpired()
                throw SessionExpiredException(envelope.code, "登录状态已失效，请重新登录")
            }
            else -> throw ApiBusinessException(envelope.code, envelope.message.toSafeUserMessage())
        }
    }

    /**
     * Same decoding, filtering and ordering as getHomeBrands, but against the endpoint for the
     * complete brand list.
     */
    override suspend fun getAllBrands(): List<HomeBrand> {
        val response = client.get("/api/v2/brands") {
            skipAuth()
        }
        val notifier = response.call.request.attributes.getOrNull(sessionExpiredNotifierAttributeKey)
        val envelope = appJson.decodeFromString<ApiEnvelope<List<HomeBrandDto>>>(response.bodyAsText())

        return when (envelope.code) {
            in SUCCESS_CODES -> {
                val data = envelope.data
                    ?: throw ApiBusinessException(envelope.code, "响应数据为空")
                data.mapNotNull { it.toDomain() }.sortedBy { it.sort }
            }
            in SESSION_EXPIRED_CODES -> {
                notifier?.onSessionExpired()
                throw SessionExpiredException(envelope.code, "登录状态已失效，请重新登录")
            }
            else -> throw ApiBusinessException(envelope.code, envelope.message.toSafeUserMessage())
        }
    }

    /**
     * Returns every gold bar category in server order, with no filtering; an empty list is a valid
     * result.
     */
    override suspend fun getGoldBarCategories(): List<GoldBarCategory> {
        val response = client.get("gold-bar/category/list") {
            skipAuth()
        }
        val notifier = response.call.request.attributes.getOrNull(sessionExpiredNotifierAttributeKey)
        val envelope = appJson.decodeFromString<ApiEnvelope<List<GoldBarCategoryDto>>>(response.bodyAsText())

        return when (envelope.code) {
            in SUCCESS_CODES -> {
                val data = envelope.data
                    ?: throw ApiBusinessException(envelope.code, "响应数据为空")
                data.map { it.toDomain() }
            }
            in SESSION_EXPIRED_CODES -> {
                notifier?.onSessionExpired()
                throw SessionExpiredException(envelope.code, "登录状态已失效，请重新登录")
            }
            else -> throw ApiBusinessException(envelope.code, envelope.message.toSafeUserMessage())
        }
    }

    /**
     * Lists the gold bar products of one category in server order, so the caller must supply an id
     * taken from getGoldBarCategories or equivalent.
     */
    override suspend fun getGoldBarProducts(categoryId: Long): List<GoldBarProduct> {
        val response = client.get("gold-bar/product/list") {
            skipAuth()
            // The category id travels as a query parameter, not as a path segment as in
            // getProductsByCategory.
            parameter("categoryId", categoryId)
        }
        val notifier = response.call.request.attributes.getOrNull(sessionExpiredNotifierAttributeKey)
        val envelope = appJson.decodeFromString<ApiEnvelope<List<GoldBarProductDto>>>(response.bodyAsText())

        return when (envelope.code) {
            in SUCCESS_CODES -> {
                val data = envelope.data
                    ?: throw ApiBusinessException(envelope.code, "响应数据为空")
                data.map { it.toDomain() }
            }
            in SESSION_EXPIRED_CODES -> {
                notifier?.onSessionExpired()
                throw SessionExpiredException(envelope.code, "登录状态已失效，请重新登录")
            }
            else -> throw ApiBusinessException(envelope.code, envelope.message.toSafeUserMessage())
        }
    }

    override suspend fun getGoldBarProductDetail(id: Long): GoldBarProductDetail {
        // The id is interpolated into the path, so one call fetches exactly one product, and its
        // envelope data is a single object rather than a list.
        val response = client.get("gold-bar/product/detail/$id") {
            skipAuth()
        }
        val notifier = response.call.request.attributes.getOrNull(sessionExpiredNotifierAttributeKey)
        val envelope = appJson.decodeFromString<ApiEnvelope<GoldBarProductDetailItemDto>>(response.bodyAsText())

        return when (envelope.code) {
            in SUCCESS_CODES -> {
                val data = envelope.data
                    ?: throw ApiBusinessException(envelope.code, "响应数据为空")
                data.toDomain()
            }
            in SESSION_EXPIRED_CODES -> {
                notifier?.onSessionExpired()
                throw SessionExpiredException(envelope.code, "登录状态已失效，请重新登录")
            }
            else -> throw ApiBusinessException(envelope.code, envelope.message.toSafeUserMessage())
        }
    }

    /**
     * Returns the category range for the index page; each item is mapped one to one and none are
     * filtered out.
     */
    override suspend fun getCategoryRange(): List<HomeCategory> {
        val response = client.get("index/category/range") {
            skipAuth()
        }
        val notifier = response.call.request.attributes.getOrNull(sessionExpiredNotifierAttributeKey)
        val envelope = appJson.decodeFromString<ApiEnvelope<List<CategoryRangeItemDto>>>(response.bodyAsText())

        return when (envelope.code) {
            in SUCCESS_CODES -> {
                val data = envelope.data
                    ?: throw ApiBusinessException(envelope.code, "响应数据为空")
                data.map { it.toDomain() }
            }
            in SESSION_EXPIRED_CODES -> {
                notifier?.onSessionExpired()
                throw SessionExpiredException(envelope.code, "登录状态已失效，请重新登录")
            }
            else -> throw ApiBusinessException(envelope.code, envelope.message.toSafeUserMessage())
        }
    }

    /**
     * Fetches one page of products for a category, with paging passed straight through as page and
     * limit query parameters without range checks.
     */
    override suspend fun getProductsByCategory(categoryId: Long, page: Int, limit: Int): List<HomeProduct> {
        val response = client.get("index/product/category/$categoryId") {
            skipAuth()
            parameter("page", page)
            parameter("limit", limit)
        }
        val notifier = response.call.request.attributes.getOrNull(sessionExpiredNotifierAttributeKey)
        val envelope = appJson.decodeFromString<ApiEnvelope<HomeProductListDataDto>>(response.bodyAsText())

        return when (envelope.code) {
            in SUCCESS_CODES -> {
                val data = envelope.data
                    ?: throw ApiBusinessException(envelope.code, "响应数据为空")
                // Only the list field of the paged data is mapped, so the caller receives the
                // items of this page alone.
                data.list.map { it.toDomain() }
            }
            in SESSION_EXPIRED_CODES -> {
                notifier?.onSessionExpired()
                throw SessionExpiredException(envelope.code, "登录状态已失效，请重新登录")
            }
            else -> throw ApiBusinessException(envelope.code, envelope.message.toSafeUserMessage())
        }
    }

    /**
     * Loads a single merchant's store details; a missing data object is an error, not an empty
     * store.
     */
    override suspend fun getMerchantStoreInfo(merchantId: Long): MerchantStoreInfo {
        val response = client.get("sbmerchant/info") {
            skipAuth()
            parameter("merchantId", merchantId)
        }
        val notifier = response.call.request.attributes.getOrNull(sessionExpiredNotifierAttributeKey)
        val envelope = appJson.decodeFromString<ApiEnvelope<MerchantStoreInfoDto>>(response.bodyAsText())

        return when (envelope.code) {
            in SUCCESS_CODES -> {
                val data = envelope.data
                    ?: throw ApiBusinessException(envelope.code, "响应数据为空")
                data.toDomain()
            }
            in SESSION_EXPIRED_CODES -> {
                notifier?.onSessionExpired()
                throw SessionExpiredException(envelope.code, "登录状态已失效，请重新登录")
            }
            else -> throw ApiBusinessException(envelope.code, envelope.message.toSafeUserMessage())
        }
    }

    /**
     * Fetches one page of a merchant's products, with the same paging parameters as
     * getProductsByCategory.
     */
    override suspend fun getMerchantProducts(merchantId: Long, page: Int, limit: Int): List<HomeProduct> {
        // The path segment here is a fixed 1, and the merchant is selected only through the
        // merchantId query parameter.
        val response = client.get("index/product/backup/1") {
            skipAuth()
            parameter("merchantId", merchantId)
            parameter("page", page)
            parameter("limit", limit)
        }
        val notifier = response.call.request.attributes.getOrNull(sessionExpiredNotifierAttributeKey)
        val envelope = appJson.decodeFromString<ApiEnvelope<MerchantProductListDataDto>>(response.bodyAsText())

        return when (envelope.code) {
            in SUCCESS_CODES -> {
                val data = envelope.data
                    ?: throw ApiBusinessException(envelope.code, "响应数据为空")
                // The product list is nested one level deeper than in getProductsByCategory: under
                // productList and then list inside the envelope data.
                data.productList.list.map { it.toDomain() }
            }
            in SESSION_EXPIRED_CODES -> {
                notifier?.onSessionExpired()
                throw SessionExpiredException(envelope.code, "登录状态已失效，请重新登录")
            }
            else -> throw ApiBusinessException(envelope.code, envelope.message.toSafeUserMessage())
        }
    }
}
