package com.garderex.userapp.core.util

/**
 * 分页结果包装。
 *
 *  - [items]    当前页条目
 *  - [page]     当前页（1 起）
 *  - [pageSize] 页大小
 *  - [hasMore]  是否还有下一页
 */
data class Page<T>(
    val items: List<T>,
    val page: Int,
    val pageSize: Int,
    val hasMore: Boolean,
)
