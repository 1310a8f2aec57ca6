/*
 * Serializable page of flash-sale order items with paging counts; a field missing from the payload
 * takes its null default.
 */
package com.garderex.userapp.data.remote.dto

import kotlinx.serialization.Serializable

@Serializable
data class FlashSaleOrderListWrapperDto(
    val list: List<FlashSaleOrderItemDto>? = null,
    val page: Int? = null,
    val limit: Int? = null,
    val totalPage: Int? = null,
    val total: Int? = null
)
