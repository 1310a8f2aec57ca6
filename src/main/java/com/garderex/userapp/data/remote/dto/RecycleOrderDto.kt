/*
 * Holds one recycle order as decoded by kotlinx.serialization, with its number, metal type,
 * weights, prices, status, tracking number, media fields and creation time all optional.
 */
package com.garderex.userapp.data.remote.dto

import kotlinx.serialization.Serializable

/**
 * Every property defaults to null, so a payload that omits a key still decodes and that field
 * reads as null. Weights, prices and amounts stay String?, so this class does no numeric
 * conversion or rounding. Annotated fields are decoded by the serializer they name rather than the
 * default for their declared type; the other strings use the standard String serializer.
 */
@Serializable
data class RecycleOrderDto(
    @Serializable(with = com.garderex.userapp.core.network.FlexibleLongOrNullSerializer::class)
    val id: Long? = null,
    val orderNo: String? = null,
    @Serializable(with = com.garderex.userapp.core.network.FlexibleBooleanOrIntOrNullSerializer::class)
    val metalType: Int? = null,
    @Serializable(with = com.garderex.userapp.core.network.FlexibleStringOrNullSerializer::class)
    val estimatedWeight: String? = null,
    @Serializable(with = com.garderex.userapp.core.network.FlexibleStringOrNullSerializer::class)
    val pricePerGram: String? = null,
    @Serializable(with = com.garderex.userapp.core.network.FlexibleStringOrNullSerializer::class)
    val totalMoney: String? = null,
    @Serializable(with = com.garderex.userapp.core.network.FlexibleStringOrNullSerializer::class)
    val actualWeight: String? = null,
    @Serializable(with = com.garderex.userapp.core.network.FlexibleStringOrNullSerializer::class)
    val actualAmount: String? = null,
    @Serializable(with = com.garderex.userapp.core.network.FlexibleStringOrNullSerializer::class)
    val recycleTotalPrice: String? = null,
    @Serializable(with = com.garderex.userapp.core.network.FlexibleStringOrNullSerializer::class)
    val totalCloseWeight: String? = null,
    @Serializable(with = com.garderex.userapp.core.network.FlexibleBooleanOrIntOrNullSerializer::class)
    val status: Int? = null,
    val statusDesc: String? = null,
    val expressNo: String? = null,
    val images: String? = null,
    val detectorImg: String? = null,
    val detectorVideo: String? = null,
    @Serializable(with = com.garderex.userapp.core.network.FlexibleStringOrNullSerializer::class)
    val createTime: String? = null,
)
