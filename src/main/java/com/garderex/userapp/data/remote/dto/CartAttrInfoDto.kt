package com.garderex.userapp.data.remote.dto

import com.garderex.userapp.core.network.FlexibleStringOrNullSerializer
import kotlinx.serialization.Serializable

/**
 * 购物车商品规格摘要 API DTO。
 */
@Serializable
data class CartAttrInfoDto(
    @Serializable(with = FlexibleStringOrNullSerializer::class)
    val price: String? = null,
    val image: String? = null,
    val suk: String? = null,
    val sku: String? = null
)
