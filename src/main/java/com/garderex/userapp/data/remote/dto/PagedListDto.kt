package com.garderex.userapp.data.remote.dto

import kotlinx.serialization.Serializable

/** 通用分页包装 */
@Serializable
data class PagedListDto<T>(
    val list: List<T> = emptyList(),
    val page: Int = 1,
    val totalPage: Int = 1,
    val total: Long = 0,
)
