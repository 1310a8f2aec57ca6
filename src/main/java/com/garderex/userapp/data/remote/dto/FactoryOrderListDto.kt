/*
 * Decodes one page of factory order items along with its paging counters, and any field missing
 * from the input stays null.
 */
package com.garderex.userapp.data.remote.dto

import kotlinx.serialization.Serializable

@Serializable
data class FactoryOrderListDto(
    val list: List<FactoryOrderItemDto>? = null,
    val page: Int? = null,
    val limit: Int? = null,
    val totalPage: Int? = null,
    val total: Long? = null,
)
