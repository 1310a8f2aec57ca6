package com.garderex.userapp.data.remote.dto

import kotlinx.serialization.Serializable

/**
 * 订单列表 — 对应 data.list、data.count 与 data.total
 */
@Serializable
data class OrderListDataDto(
    val list: List<OrderDto> = emptyList(),
    val count: Int? = null,
    val total: Int? = null,
)
