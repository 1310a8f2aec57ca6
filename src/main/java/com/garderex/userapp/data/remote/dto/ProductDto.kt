/*
 * Holds one product record decoded from JSON with kotlinx.serialization, where the same value may
 * arrive under a camelCase key or a snake_case key, so both spellings are kept as separate
 * properties for later code to choose between.
 */
package com.garderex.userapp.data.remote.dto

import com.garderex.userapp.core.network.FlexibleStringOrNullSerializer
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Every property has a default, so a key absent from the payload decodes to 0 for id or null
 * otherwise instead of failing. Price, weight, cost and category fields are read through
 * FlexibleStringOrNullSerializer into String?.
 */
@Serializable
data class ProductDto(
    val id: Long = 0,
    val pricingMode: Int? = null,
    val storeName: String? = null,
    @SerialName("store_name") val storeNameSnake: String? = null,
    val image: String? = null,
    val storeInfo: String? = null,
    @SerialName("store_info") val storeInfoSnake: String? = null,
    val stock: Int? = null,
    @Serializable(with = FlexibleStringOrNullSerializer::class) val cateId: String? = null,
    @Serializable(with = FlexibleStringOrNullSerializer::class) @SerialName("cate_id") val cateIdSnake: String? = null,
    @Serializable(with = FlexibleStringOrNullSerializer::class) val totalLaborCost: String? = null,
    @Serializable(with = FlexibleStringOrNullSerializer::class) val additionalAmount: String? = null,
    @Serializable(with = FlexibleStringOrNullSerializer::class) val price: String? = null,
    @Serializable(with = FlexibleStringOrNullSerializer::class) val weight: String? = null,
    val sales: Int? = null,
    val ficti: Int? = null,
    val tempId: Int? = null,
    val sliderImage: String? = null,
    val content: String? = null,
    val metalType: Int? = null,
    @Serializable(with = FlexibleStringOrNullSerializer::class) val deliveryTime: String? = null,
    val attrValueId: Long? = null,
    @Serializable(with = FlexibleStringOrNullSerializer::class) val storePrice: String? = null,
)
