/*
 * Declares the suspend contract for the mall: home data, category product pages, product detail,
 * two exchange calls, sign-in status and sign-in action, and deduction record pages. Every call is
 * wrapped in ApiResult.
 */
package com.garderex.userapp.domain.repository

import com.garderex.userapp.core.network.ApiResult
import com.garderex.userapp.core.pagination.PageResult
import com.garderex.userapp.domain.model.BeiMallDeductionRecord
import com.garderex.userapp.domain.model.BeiMallHome
import com.garderex.userapp.domain.model.BeiMallProduct
import com.garderex.userapp.domain.model.BeiMallSignInfo

interface BeiMallRepository {
    /**
     * The home call and both paged lists default to page 1 and limit 20, so callers may omit
     * paging.
     */
    suspend fun getHome(page: Int = 1, limit: Int = 20): ApiResult<BeiMallHome>
    suspend fun getProductsByCategory(categoryId: Long, page: Int = 1, limit: Int = 20): ApiResult<PageResult<BeiMallProduct>>
    suspend fun getProductDetail(productId: Long): ApiResult<BeiMallProduct>
    suspend fun exchangeCouponProduct(productId: Long): ApiResult<Unit>
    suspend fun exchangeGoldBeadCouponProduct(productId: Long): ApiResult<Unit>
    suspend fun getSignInfo(): ApiResult<BeiMallSignInfo>
    suspend fun signIn(): ApiResult<Unit>
    suspend fun getDeductionRecords(page: Int = 1, limit: Int = 20): ApiResult<PageResult<BeiMallDeductionRecord>>
}
