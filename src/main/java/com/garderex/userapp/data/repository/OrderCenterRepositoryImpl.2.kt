/*
 * Converts three kinds of paged order-list responses into PageResult values. Each extension maps
 * its nullable item list through the caller's transform, then passes the paging fields to one
 * shared builder. The builder fills a missing page or limit from the request and decides whether
 * another page exists.
 */
package com.garderex.userapp.data.repository

import com.garderex.userapp.core.pagination.PageResult
import com.garderex.userapp.data.remote.dto.FactoryOrderItemDto
import com.garderex.userapp.data.remote.dto.FactoryOrderListDto
import com.garderex.userapp.data.remote.dto.GroupBuyingOrderItemDto
import com.garderex.userapp.data.remote.dto.GroupBuyingOrderListDto
import com.garderex.userapp.data.remote.dto.LockPriceOrderListPageDto
import com.garderex.userapp.data.remote.dto.LockPriceTransferOrderDto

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
        limit = limit,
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
