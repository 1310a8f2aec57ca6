/*
 * Loads a page of withdraw orders with an explicit limit and wraps the mapped orders in a
 * PageResult with paging data.
 */
package com.garderex.userapp.data.repository

import com.garderex.userapp.core.pagination.PageResult
import com.garderex.userapp.domain.model.WithdrawOrder

internal suspend fun WithdrawRepositoryImpl.fetchOrdersPage(page: Int, limit: Int): PageResult<WithdrawOrder> {
    val pageResult = api.getWithdrawOrders(page, limit)
    val rawOrders = pageResult.list.ifEmpty { pageResult.records }
    val orders = rawOrders.mapNotNull(::mapWithdrawOrder)
    // The total is clamped to the Int range before conversion so it can't overflow.
    val total = pageResult.total?.coerceAtMost(Int.MAX_VALUE.toLong())?.toInt()
    val currentPage = pageResult.current ?: page
    // With page 2, limit 20 and total 45, 40 < 45 gives hasMore. Without a total, a full raw page
    // means more may follow, and raw entries are counted so that dropped entries don't end paging
    // early.
    val hasMore = if (total != null) {
        page.toLong() * limit < total
    } else {
        rawOrders.size >= limit
    }
    return PageResult(
        items = orders,
        page = currentPage,
        pageSize = limit,
        hasMore = hasMore,
        total = total,
    )
}
