/*
 * Holds one product SKU record decoded from JSON by kotlinx.serialization, with price, weight,
 * additional amount and store price read through FlexibleStringOrNullSerializer instead of the
 * default String serializer.
 */
package com.garderex.userapp.data.remote.dto

import com.garderex.userapp.core.network.FlexibleStringOrNullSerializer
import kotlinx.serialization.Serializable

/**
 * Every property has a default, so a JSON object missing any key still decodes, with id falling
 * back to 0 and the rest to null.
 */
@Serializable
data class ProductSkuDto(
    val id: Long = 0,
    val productId: Long? = null,
    val suk: String? = null,
    val stock: Int? = null,
    val sales: Int? = null,
    @Serializable(with = FlexibleStringOrNullSerializer::class)
    val price: String? = null,
    val image: String? = null,
    @Serializable(with = FlexibleStringOrNullSerializer::class)
    val weight: String? = null,
    @Serializable(with = FlexibleStringOrNullSerializer::class)
    val additionalAmount: String? = null,
    @Serializable(with = FlexibleStringOrNullSerializer::class)
    val storePrice: String? = null,
)
