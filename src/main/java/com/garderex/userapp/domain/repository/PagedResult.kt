package com.garderex.userapp.domain.repository

/**
 * 通用分页数据容器。
 */
data class PagedResult<T>(
    val list: List<T>,
    val hasMore: Boolean
)
