/*
 * Describes one product entry as decoded with kotlinx.serialization, keeping the store name under
 * both a camelCase and a snake_case key and routing the price, weight and cost fields through a
 * custom string serializer.
 */
package com.garderex.userapp.data.remote.dto

import com.garderex.userapp.core.network.FlexibleStringOrNullSerializer
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Every property has a default, so a response that lacks any key still decodes; callers must
 * choose between storeName and storeNameSnake themselves.
 */
@Serializable
data class HomeProductDto(
    val id: Long = 0,
    val pricingMode: Int? = null,
    val storeName: String? = null,
    @SerialName("store_name") val storeNameSnake: String? = null,
    val image: String = "",
    @Serializable(with = FlexibleStringOrNullSerializer::class)
    val weight: String? = null,
    val sales: Long? = null,
    val ficti: Long? = null,
    @Serializable(with = FlexibleStringOrNullSerializer::class)
    val price: String? = null,
    @Serializable(with = FlexibleStringOrNullSerializer::class)
    val totalLaborCost: String? = null,
    @Serializable(with = FlexibleStringOrNullSerializer::class)
    val additionalAmount: String? = null,
    @Serializable(with = FlexibleStringOrNullSerializer::class)
    val storePrice: String? = null,
    val merchant: HomeMerchantDto? = null,
)
