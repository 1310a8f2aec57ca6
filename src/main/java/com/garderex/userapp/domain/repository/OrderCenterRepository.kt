/*
 * Supplies order-center data: badge counts and lists of factory, group-buying and lock-price
 * orders. Each list call has a paged twin whose default body calls the list method and wraps the
 * result with toPageResult. Implementers therefore only need the list methods. The group-buying
 * and lock-price filters accept a null status, while the factory filter requires one.
 */
package com.garderex.userapp.domain.repository

import com.garderex.userapp.core.network.ApiResult
import com.garderex.userapp.core.pagination.PageResult
import com.garderex.userapp.domain.model.FactoryCenterOrder
import com.garderex.userapp.domain.model.GroupBuyingCenterOrder
import com.garderex.userapp.domain.model.LockPriceCenterOrder
import com.garderex.userapp.domain.model.OrderCenterBadgeCounts

interface OrderCenterRepository {
    suspend fun getBadgeCounts(userId: Long): ApiResult<OrderCenterBadgeCounts>
    suspend fun getFactoryOrders(page: Int, limit: Int, status: Int): ApiResult<List<FactoryCenterOrder>>
    /**
     * hasMore is not reported by the server here; it is inferred from the list size against limit,
     * as toPageResult describes.
     */
    suspend fun getFactoryOrderPage(page: Int, limit: Int, status: Int): ApiResult<PageResult<FactoryCenterOrder>> =
        getFactoryOrders(page, limit, status).toPageResult(page, limit)
    suspend fun getGroupBuyingOrders(page: Int, limit: Int, status: Int?): ApiResult<List<GroupBuyingCenterOrder>>
    suspend fun getGroupBuyingOrderPage(page: Int, limit: Int, status: Int?): ApiResult<PageResult<GroupBuyingCenterOrder>> =
        getGroupBuyingOrders(page, limit, status).toPageResult(page, limit)
    suspend fun getLockPriceOrders(page: Int, limit: Int, status: Int?): ApiResult<List<LockPriceCenterOrder>>
    suspend fun getLockPriceOrderPage(page: Int, limit: Int, status: Int?): ApiResult<PageResult<LockPriceCenterOrder>> =
        getLockPriceOrders(page, limit, status).toPageResult(page, limit)
}
