/*
 * Holds one gold bar cart entry decoded with kotlinx.serialization, keeping weight and money
 * values as nullable strings read through FlexibleStringOrNullSerializer.
 */
package com.garderex.userapp.data.remote.dto

import com.garderex.userapp.core.network.FlexibleStringOrNullSerializer
import kotlinx.serialization.Serializable

/**
 * Every property has a default, so a JSON object missing any key still decodes: quantity,
 * metalType and deliveryType fall back to 1, and the weight and amount fields fall back to null.
 */
@Serializable
data class GoldBarCartItemDto(
    val id: Long = 0,
    val productId: Long = 0,
    val productName: String = "",
    val productImage: String = "",
    val metalType: Int = 1,
    @Serializable(with = FlexibleStringOrNullSerializer::class)
    val unitWeight: String? = null,
    val quantity: Int = 1,
    val stock: Int = 0,
    val deliveryType: Int = 1,
    @Serializable(with = FlexibleStringOrNullSerializer::class)
    val laborFee: String? = null,
    @Serializable(with = FlexibleStringOrNullSerializer::class)
    val price: String? = null,
    @Serializable(with = FlexibleStringOrNullSerializer::class)
    val extraFee: String? = null,
    @Serializable(with = FlexibleStringOrNullSerializer::class)
    val additionalAmount: String? = null,
)
