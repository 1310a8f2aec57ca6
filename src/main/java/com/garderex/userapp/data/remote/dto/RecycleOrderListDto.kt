package com.garderex.userapp.data.remote.dto

import kotlinx.serialization.Serializable

/**
 * 回收订单分页响应。
 */
@Serializable
data class RecycleOrderListDto(
    val records: List<RecycleOrderDto> = emptyList(),
    val list: List<RecycleOrderDto> = emptyList(),
    val total: Long? = null,
    val current: Int? = null
)
