/*
 * Holds one ordered product's fields as decoded by kotlinx.serialization, with every property
 * nullable and defaulting to null so that keys missing from the JSON still decode.
 */
package com.garderex.userapp.data.remote.dto

import com.garderex.userapp.core.network.FlexibleBooleanOrIntOrNullSerializer
import com.garderex.userapp.core.network.FlexibleStringOrNullSerializer
import kotlinx.serialization.Serializable

/**
 * The amount fields stay strings, and they and payNum are read through the custom serializers
 * named on them rather than the default decoders, while cartNum and the other fields use the
 * standard ones.
 */
@Serializable
data class FlashSaleOrderDetailDto(
    val productId: Long? = null,
    val productName: String? = null,
    val storeName: String? = null,
    val image: String? = null,
    val sku: String? = null,
    @Serializable(with = FlexibleStringOrNullSerializer::class)
    val weight: String? = null,
    @Serializable(with = FlexibleStringOrNullSerializer::class)
    val price: String? = null,
    @Serializable(with = FlexibleStringOrNullSerializer::class)
    val additionalAmount: String? = null,
    val cartNum: Int? = null,
    @Serializable(with = FlexibleBooleanOrIntOrNullSerializer::class)
    val payNum: Int? = null,
    @Serializable(with = FlexibleStringOrNullSerializer::class)
    val totalWeight: String? = null,
)
