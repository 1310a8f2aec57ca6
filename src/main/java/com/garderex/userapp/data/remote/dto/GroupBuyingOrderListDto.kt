package com.garderex.userapp.data.remote.dto

import kotlinx.serialization.Serializable

/**
 * 团购订单分页包装。
 */
@Serializable
data class GroupBuyingOrderListDto(
    val list: List<GroupBuyingOrderItemDto>? = null,
    val page: Int? = null,
    val limit: Int? = null,
    val totalPage: Int? = null,
    val total: Long? = null,
)
