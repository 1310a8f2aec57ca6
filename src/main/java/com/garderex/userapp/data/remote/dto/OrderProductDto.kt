/*
 * Holds one order product line decoded from JSON, keeping camelCase and snake_case keys for id,
 * quantity, product info and store name as separate fields, with both prices read through
 * FlexibleStringOrNullSerializer.
 */
package com.garderex.userapp.data.remote.dto

import com.garderex.userapp.core.network.FlexibleStringOrNullSerializer
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Every property has a default, so any key may be absent; productId falls back to 0 while
 * productIdSnake falls back to null, and nothing here merges each pair.
 */
@Serializable
data class OrderProductDto(
    val productId: Long = 0,
    val pricingMode: Int? = null,
    @SerialName("product_id") val productIdSnake: Long? = null,
    val cartNum: Int? = null,
    @SerialName("cart_num") val cartNumSnake: Int? = null,
    val payNum: Int? = null,
    val productInfo: OrderProductInfoDto? = null,
    @SerialName("product_info") val productInfoSnake: OrderProductInfoDto? = null,
    val storeName: String? = null,
    @SerialName("store_name") val storeNameSnake: String? = null,
    val image: String? = null,
    @Serializable(with = FlexibleStringOrNullSerializer::class)
    val price: String? = null,
    @Serializable(with = FlexibleStringOrNullSerializer::class)
    val storePrice: String? = null,
    val sku: String? = null,
)
