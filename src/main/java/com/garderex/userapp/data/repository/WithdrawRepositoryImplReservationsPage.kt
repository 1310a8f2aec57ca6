/*
 * Builds a PageResult from one reservations page, taking current and size from the response when
 * present and otherwise echoing the requested page and limit.
 */
package com.garderex.userapp.data.repository

import com.garderex.userapp.core.pagination.PageResult
import com.garderex.userapp.domain.model.MaterialReservation

/**
 * 材料预约分页：list 为空时回退到 records。有 total 时按 page * limit 与 total（截到 Int 上限）比较判断是否还有下一页，
 * 否则按本页条数是否达到 limit 判断。
 */
internal suspend fun WithdrawRepositoryImpl.fetchReservationsPage(
    page: Int,
    limit: Int,
): PageResult<MaterialReservation> {
    val dto = api.getMyReservations(page, limit)
    val source = dto.list.ifEmpty { dto.records }
    val total = dto.total?.coerceAtMost(Int.MAX_VALUE.toLong())?.toInt()
    return PageResult(
        items = source.mapNotNull(::mapReservation),
        page = dto.current ?: page,
        pageSize = dto.size ?: limit,
        hasMore = if (total != null) page.toLong() * limit < total
                  else source.size >= limit,
        total = total,
    )
}
