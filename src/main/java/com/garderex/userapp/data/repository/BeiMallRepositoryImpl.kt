/*
 * Adapts the mall's remote API to the domain repository contract. Each method calls one BeiMallApi
 * endpoint inside safeApiCall, maps the response DTOs to domain models and returns the result as
 * an ApiResult. The paged methods wrap lists in PageResult and work out hasNext either from the
 * page size or from the server's total. The only state is the injected api, so the methods can be
 * called in any order.
 */
package com.garderex.userapp.data.repository

import com.garderex.userapp.core.network.ApiResult
import com.garderex.userapp.core.network.safeApiCall
import com.garderex.userapp.core.pagination.PageResult
import com.garderex.userapp.core.util.isLastPage
import com.garderex.userapp.data.remote.api.BeiMallApi
import com.garderex.userapp.data.remote.dto.toBeiMallDomain
import com.garderex.userapp.data.remote.dto.toBeiMallSignInfo
import com.garderex.userapp.data.remote.dto.firstAttrValueId
import com.garderex.userapp.domain.model.BeiMallDeductionRecord
import com.garderex.userapp.domain.model.BeiMallHome
import com.garderex.userapp.domain.model.BeiMallProduct
import com.garderex.userapp.domain.model.BeiMallSignInfo
import com.garderex.userapp.domain.repository.BeiMallRepository

class BeiMallRepositoryImpl(
    private val api: BeiMallApi
) : BeiMallRepository {
    /**
     * Combines the second-level categories and the product entries of the returned productList
     * into one BeiMallHome.
     */
    override suspend fun getHome(page: Int, limit: Int): ApiResult<BeiMallHome> = safeApiCall {
        val data = api.getHome(page, limit)
        BeiMallHome(
            categories = data.secondLevelCategories.map { it.toBeiMallDomain() },
            products = data.productList.list.map { it.toBeiMallDomain() }
        )
    }

    override suspend fun getProductsByCategory(
        categoryId: Long,
        page: Int,
        limit: Int
    ): ApiResult<PageResult<BeiMallProduct>> = safeApiCall {
        // categoryId is passed into the mapper, so each product carries the category it was
        // requested under.
        val list = api.getProductsByCategory(categoryId, page, limit)
            .list
            .map { it.toBeiMallDomain(fallbackCategoryId = categoryId) }
        PageResult(
            items = list,
            page = page,
            pageSize = limit,
            hasMore = !isLastPage(list.size, limit)
        )
    }

    override suspend fun getProductDetail(productId: Long): ApiResult<BeiMallProduct> = safeApiCall {
        val data = api.getProductDetail(productId)
        // A detail response without productInfo becomes an exception inside the safeApiCall block.
        val productInfo = data.productInfo ?: throw IllegalStateException("商品不存在")
        val attrValueId = data.firstAttrValueId()
        // Non-positive ids are dropped, so 0 maps to null and 37 stays 37.
        productInfo
            .copy(attrValueId = attrValueId.takeIf { it > 0 })
            .toBeiMallDomain()
    }

    /**
     * The endpoint's response value is discarded, so callers only learn success or failure.
     */
    override suspend fun exchangeCouponProduct(productId: Long): ApiResult<Unit> = safeApiCall {
        api.exchangeCouponProduct(productId)
    }

    override suspend fun exchangeGoldBeadCouponProduct(productId: Long): ApiResult<Unit> = safeApiCall {
        api.exchangeGoldBeadCouponProduct(productId)
    }

    override suspend fun getSignInfo(): ApiResult<BeiMallSignInfo> = safeApiCall {
        api.getSignInfo().toBeiMallSignInfo()
    }

    override suspend fun signIn(): ApiResult<Unit> = safeApiCall {
        api.signIn()
    }

    override suspend fun getDeductionRecords(
        page: Int,
        limit: Int
    ): ApiResult<PageResult<BeiMallDeductionRecord>> = safeApiCall {
        val data = api.getDeductionRecords(page, limit)
        val records = data.list.map { it.toBeiMallDomain() }
        // With page 2, limit 10 and total 25, 20 < 25 gives hasNext true. Page 3 gives 30 < 25,
        // which is false.
        PageResult(
            items = records,
            page = page,
            pageSize = limit,
            // Prefer the server's total when present; otherwise a full page implies more data
            hasMore = if (data.total > 0) page * limit < data.total else records.size >= limit
        )
    }
}
