/*
 * Cuts an already loaded list into 1-based pages on the client and reports whether more pages
 * follow.
 */
@file:JvmName("PaginationKt")

package com.garderex.userapp.core.pagination

const val DEFAULT_PAGE_SIZE = 20

/**
 * 对已加载的全量列表做分页切片（客户端分页）。
 *
 * @param all 已加载的全量列表
 * @param page 页码，从 1 开始
 * @param pageSize 每页条数，若 pageSize<=0 则抛 IllegalArgumentException
 */
fun <T> paginate(all: List<T>, page: Int, pageSize: Int): PageResult<T> {
    require(pageSize > 0) { "pageSize 必须为正数，当前为 $pageSize" }
    val safePage = if (page < 1) 1 else page
    // Computed as a Long so a large page times pageSize cannot overflow Int; page 3 with size 20
    // starts at index 40.
    val start = (safePage - 1).toLong() * pageSize
    // A page past the end returns an empty result with hasMore false instead of throwing.
    if (start >= all.size.toLong()) {
        return PageResult(emptyList(), safePage, pageSize, hasMore = false)
    }
    val fromIndex = start.toInt()
    val toIndex = minOf(fromIndex + pageSize, all.size)
    val items = all.subList(fromIndex, toIndex).toList()
    val hasMore = toIndex < all.size
    return PageResult(items, safePage, pageSize, hasMore)
}
