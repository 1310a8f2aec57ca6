package com.garderex.userapp.data.remote.dto

import kotlinx.serialization.Serializable

/**
 * 拼团订单列表分页响应体：{ "count": N, "list": [ ... ] }。
 */
@Serializable
data class GroupBuyOrderPageDto(
    val list: List<GroupBuyOrderDto> = emptyList(),
    val count: Int? = null
)
