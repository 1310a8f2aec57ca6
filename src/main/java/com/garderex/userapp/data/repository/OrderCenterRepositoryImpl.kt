/*
 * Turns the order-center endpoints into domain results, wrapping every remote call in safeApiCall
 * so that failures come back as an ApiResult instead of being thrown. Badge counts merge a
 * multi-type count response with the total from a lock-price query. Each order kind has two forms:
 * a list form that keeps only the mapped items, and a page form that also keeps paging data
 * through toPageResult.
 */
package com.garderex.userapp.data.repository

import com.garderex.userapp.core.network.ApiResult
import com.garderex.userapp.core.network.safeApiCall
import com.garderex.userapp.core.pagination.PageResult
import com.garderex.userapp.core.util.DispatcherProvider
import com.garderex.userapp.data.remote.api.OrderApi
import com.garderex.userapp.data.remote.api.OrderCenterApi
import com.garderex.userapp.data.remote.dto.FactoryOrderItemDto
import com.garderex.userapp.data.remote.dto.FactoryOrderListDto
import com.garderex.userapp.data.remote.dto.GroupBuyingOrderItemDto
import com.garderex.userapp.data.remote.dto.GroupBuyingOrderListDto
import com.garderex.userapp.data.remote.dto.LockPriceOrderListPageDto
import com.garderex.userapp.data.remote.dto.LockPriceTransferOrderDto
import com.garderex.userapp.data.remote.dto.toCenterDomain
import com.garderex.userapp.domain.model.FactoryCenterOrder
import com.garderex.userapp.domain.model.GroupBuyingCenterOrder
import com.garderex.userapp.domain.model.LockPriceCenterOrder
import com.garderex.userapp.domain.model.OrderCenterBadgeCounts
import com.garderex.userapp.domain.repository.OrderCenterRepository

class OrderCenterRepositoryImpl(
    private val orderCenterApi: OrderCenterApi,
    private val orderApi: OrderApi,
    private val dispatchers: DispatcherProvider,
) : OrderCenterRepository {

    override suspend fun getBadgeCounts(userId: Long): ApiResult<OrderCenterBadgeCounts> =
        safeApiCall {
            // This call sits outside runCatching, so if it fails, the whole badge result fails
            // through safeApiCall.
            val ro = orderApi.getMultiTypeOrderCount()
            // A failing lock-price lookup must not fail the whole badge request; it counts as 0.
            val lockPriceTotal = runCatching {
                // Only the total is read, so one row from the first page is enough.
                val page = orderCenterApi.getLockPriceOrders(1, 1, 0)
                // If the total cannot be converted to an Int, the count falls back to 0.
                page.total.toSafeInt() ?: 0
            }.getOrDefault(0)
            OrderCenterBadgeCounts(
                storeOrderCount = ro.storeOrderCount,
                goldBarOrderCount = ro.goldBarOrderCount,
                goldBarLockPriceCount = ro.goldBarLockPriceCount,
                goldBarWaitPayCount = ro.goldBarWaitPayCount,
                lockPriceOrderCount = lockPriceTotal,
                flashSaleOrderCount = ro.storeSeckillOrderCount,
                factoryOrderCount = ro.customFactoryOrderCount.takeIf { it > 0 } ?: ro.factoryOrderCount,
                groupBuyingOrderCount = ro.groupBuyingOrderCount.takeIf { it > 0 } ?: ro.groupOrderCount,
            )
        }

    override suspend fun getFactoryOrders(page: Int, limit: Int, status: Int) =
        safeApiCall { orderCenterApi.getFactoryOrders(page, limit, status).list.orEmpty().map { it.toCenterDomain() } }

    /**
     * The requested page and limit go to toPageResult together with the item mapper.
     */
    override suspend fun getFactoryOrderPage(page: Int, limit: Int, status: Int) =
        safeApiCall { orderCenterApi.getFactoryOrders(page, limit, status).toPageResult(page, limit) { it.toCenterDomain() } }

    /**
     * A null status is passed through to the API unchanged.
     */
    override suspend fun getGroupBuyingOrders(page: Int, limit: Int, status: Int?) =
        safeApiCall { orderCenterApi.getGroupBuyingOrders(page, limit, status).list.orEmpty().map { it.toCenterDomain() } }

    override suspend fun getGroupBuyingOrderPage(page: Int, limit: Int, status: Int?) =
        safeApiCall { orderCenterApi.getGroupBuyingOrders(page, limit, status).toPageResult(page, limit) { it.toCenterDomain() } }

    override suspend fun getLockPriceOrders(page: Int, limit: Int, status: Int?) =
        safeApiCall { orderCenterApi.getLockPriceOrders(page, limit, status).list.orEmpty().map { it.toCenterDomain() } }

    override suspend fun getLockPriceOrderPage(page: Int, limit: Int, status: Int?) =
        safeApiCall { orderCenterApi.getLockPriceOrders(page, limit, status).toPageResult(page, limit) { it.toCenterDomain() } }
}

/*
 * Converts three kinds of paged order-list responses into PageResult values. Each extension maps
 * its nullable item list through the caller's transform, then passes the paging fields to one
 * shared builder. The builder fills a missing page or limit from the request and decides whether
 * another page exists.
 */

private fun <T> FactoryOrderListDto.toPageResult(
    requestedPage: Int,
    requestedLimit: Int,
    transform: (FactoryOrderItemDto) -> T
): PageResult<T> {
    // A null list becomes an empty page rather than an error.
    val items = list.orEmpty().map(transform)
    return buildPageResult(
        items = items,
        responsePage = page,
        responseLimit = limit,
        totalPage = totalPage,
        total = total,
        requestedPage = requestedPage,
        requestedLimit = requestedLimit
    )
}

private fun <T> GroupBuyingOrderListDto.toPageResult(
    requestedPage: Int,
    requestedLimit: Int,
    transform: (GroupBuyingOrderItemDto) -> T
): PageResult<T> {
    val items = list.orEmpty().map(transform)
    return buildPageResult(
        items = items,
        responsePage = page,
        responseLimit = limit,
        totalPage = totalPage,
        total = total,
        requestedPage = requestedPage,
        requestedLimit = requestedLimit
    )
}

/**
 * Lock-price pages take the same path, with transfer-order items.
 */
private fun <T> LockPriceOrderListPageDto.toPageResult(
    requestedPage: Int,
    requestedLimit: Int,
    transform: (LockPriceTransferOrderDto) -> T
): PageResult<T> {
    val items = list.orEmpty().map(transform)
    return buildPageResult(
        items = items,
        responsePage = page,
        responseLimit = limit,
        totalPage = totalPage,
        total = total,
        requestedPage = requestedPage,
        requestedLimit = requestedLimit
    )
}

private fun <T> buildPageResult(
    items: List<T>,
    responsePage: Int?,
    responseLimit: Int?,
    totalPage: Int?,
    total: Long?,
    requestedPage: Int,
    requestedLimit: Int
): PageResult<T> {
    val page = responsePage ?: requestedPage
    // If the server's limit is zero or negative, the requested limit is used instead for the
    // checks below.
    val limit = if (responseLimit != null && responseLimit > 0) responseLimit else requestedLimit
    // Prefer the server's page count, then its total, and otherwise assume more when the page is full
    val hasMore = when {
        // Example: page 3 with totalPage 3 gives hasMore false.
        totalPage != null -> page < totalPage
        // Example: page 2, limit 20, total 45 gives 40 < 45, so more remain. Multiplying as Long
        // avoids Int overflow.
        total != null -> page.toLong() * limit < total
        else -> items.size >= limit
    }
    return PageResult(
        items = items,
        page = page,
        pageSize = limit,
        hasMore = hasMore,
        total = total.toSafeInt()
    )
}

/**
 * Clamps totals above Int.MAX_VALUE, so 3,000,000,000 becomes 2,147,483,647, and null stays null.
 */
internal fun Long?.toSafeInt(): Int? {
    return this?.coerceAtMost(Int.MAX_VALUE.toLong())?.toInt()
}
