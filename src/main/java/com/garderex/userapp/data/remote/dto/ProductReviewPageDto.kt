/*
 * One page of product reviews, where absent fields decode to empty or zero.
 */
package com.garderex.userapp.data.remote.dto

import kotlinx.serialization.Serializable

@Serializable
data class ProductReviewPageDto(
    val list: List<ProductReviewDto> = emptyList(),
    val total: Int = 0,
    val count: Int = 0
)
