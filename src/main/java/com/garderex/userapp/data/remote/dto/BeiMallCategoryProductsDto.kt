/*
 * Holds one decoded page of products; missing keys give an empty list, total 0, page 1 and limit
 * 20.
 */
package com.garderex.userapp.data.remote.dto

import kotlinx.serialization.Serializable

@Serializable
data class BeiMallCategoryProductsDto(
    val list: List<ProductDto> = emptyList(),
    val total: Int = 0,
    val page: Int = 1,
    val limit: Int = 20,
)
