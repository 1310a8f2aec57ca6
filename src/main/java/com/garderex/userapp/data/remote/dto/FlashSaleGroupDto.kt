/*
 * Describes one flash-sale group and its product list, decoded from JSON by kotlinx.serialization.
 */
package com.garderex.userapp.data.remote.dto

import kotlinx.serialization.Serializable

/**
 * Every property has a default, so missing keys decode to null, or 0 for id.
 */
@Serializable
data class FlashSaleGroupDto(
    val id: Long = 0,
    val groupDate: String? = null,
    val groupTitle: String? = null,
    val groupStatus: Int? = null,
    val groupStatusName: String? = null,
    val seckillProducts: List<FlashSaleProductListItemDto>? = null,
    val totalCount: Int? = null
)
