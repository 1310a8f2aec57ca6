package com.garderex.userapp.core.pagination

/**
 * 分页结果：items 为当前页元素，page 从 1 开始，hasMore 表示是否还有下一页。
 */
data class PageResult<T>(
    val items: List<T>,
    val page: Int,
    val pageSize: Int,
    val hasMore: Boolean,
    val total: Int? = null,
)
