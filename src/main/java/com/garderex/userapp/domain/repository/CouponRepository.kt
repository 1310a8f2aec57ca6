/*
 * Defines coupon listing, claiming, and lookups by pre-order number and scene, all returning
 * ApiResult. The two page methods have defaults that wrap the list calls in PageResult and pass
 * every failure variant through unchanged.
 */
package com.garderex.userapp.domain.repository

import com.garderex.userapp.core.network.ApiResult
import com.garderex.userapp.core.pagination.PageResult
import com.garderex.userapp.domain.model.Coupon
import com.garderex.userapp.domain.model.CouponStatus

interface CouponRepository {
    suspend fun getUserCoupons(status: CouponStatus? = null): ApiResult<List<Coupon>>
    /**
     * By default the whole list is fetched once and reported as one final page. Limit is the item
     * count, raised to at least 1 for an empty list, and hasMore is false.
     */
    suspend fun getUserCouponsPage(
        status: CouponStatus? = null,
        page: Int = 1,
        limit: Int = 20,
    ): ApiResult<PageResult<Coupon>> = when (val result = getUserCoupons(status)) {
        is ApiResult.Success -> ApiResult.Success(
            PageResult(
                items = result.data,
                page = page,
                pageSize = result.data.size.coerceAtLeast(1),
                hasMore = false,
                total = result.data.size,
            ),
        )

        is ApiResult.Error -> result
        is ApiResult.NetworkError -> result
        is ApiResult.Exception -> result
    }
    suspend fun getAvailable(page: Int = 1, limit: Int = 20): ApiResult<List<Coupon>>
    /**
     * By default, hasMore is inferred from a full page: with limit 20, 20 items asks for another
     * page, while 19 stops.
     */
    suspend fun getAvailablePage(page: Int = 1, limit: Int = 20): ApiResult<PageResult<Coupon>> =
        when (val result = getAvailable(page, limit)) {
            is ApiResult.Success -> ApiResult.Success(
                PageResult(result.data, page, limit, result.data.size >= limit),
            )
            is ApiResult.Error -> result
            is ApiResult.NetworkError -> result
            is ApiResult.Exception -> result
        }
    suspend fun claim(couponId: Long): ApiResult<Unit>
    suspend fun getOrderCoupons(preOrderNo: String): ApiResult<List<Coupon>>
    suspend fun getSceneCoupons(scenePositionId: Int): ApiResult<List<Coupon>>
}
