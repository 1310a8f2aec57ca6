/*
 * Slices an already-loaded list into 1-based pages and reports whether more items follow.
 * isLastPage reaches the same answer from a returned count alone.
 */
package com.garderex.userapp.core.util

/** 默认页大小。 */
const val DEFAULT_PAGE_SIZE: Int = 20

/**
 * 内存分页：把全量列表按页码切片。
 *
 * @param all  全量数据
 * @param page 页码，**1 起**
 * @param pageSize 页大小，**必须 ≥ 1**
 */
fun <T> paginate(all: List<T>, page: Int, pageSize: Int): Page<T> {
    require(page >= 1) { "page 必须 >= 1（1 起），实际=$page" }
    require(pageSize >= 1) { "pageSize 必须 >= 1，实际=$pageSize" }
    // Page 3 with size 20 starts at index 40. A start at or past the end gives an empty page with
    // hasMore false.
    val fromIdx = (page - 1) * pageSize
    if (fromIdx >= all.size) {
        return Page(emptyList(), page, pageSize, hasMore = false)
    }
    val toIdx = (fromIdx + pageSize).coerceAtMost(all.size)
    val items = all.subList(fromIdx, toIdx).toList()
    return Page(items, page, pageSize, hasMore = toIdx < all.size)
}

/**
 * "这是不是最后一页" 的快速判定：返回条数 returnedCount < pageSize 时，
 * 说明已经没有更多数据了。
 */
fun isLastPage(returnedCount: Int, pageSize: Int): Boolean {
    require(pageSize >= 1) { "pageSize 必须 >= 1，实际=$pageSize" }
    return returnedCount < pageSize
}
