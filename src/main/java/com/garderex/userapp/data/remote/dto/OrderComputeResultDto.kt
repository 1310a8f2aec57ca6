/*
 * Holds an order's computed price breakdown as decoded by kotlinx.serialization. The fee amounts
 * stay as nullable strings read through FlexibleStringOrNullSerializer, while integral counts, the
 * integral flag and shipping options use their default serializers.
 */
package com.garderex.userapp.data.remote.dto

import com.garderex.userapp.core.network.FlexibleStringOrNullSerializer
import kotlinx.serialization.Serializable

/**
 * Every property defaults to null, so a response that omits any key still decodes, and callers
 * must handle null for each field.
 */
@Serializable
data class OrderComputeResultDto(
    @Serializable(with = FlexibleStringOrNullSerializer::class)
    val couponFee: String? = null,
    @Serializable(with = FlexibleStringOrNullSerializer::class)
    val vipLevelDis: String? = null,
    @Serializable(with = FlexibleStringOrNullSerializer::class)
    val deductionPrice: String? = null,
    @Serializable(with = FlexibleStringOrNullSerializer::class)
    val freightFee: String? = null,
    @Serializable(with = FlexibleStringOrNullSerializer::class)
    val payFee: String? = null,
    @Serializable(with = FlexibleStringOrNullSerializer::class)
    val proTotalFee: String? = null,
    // "Use integral" related numbers; optional in the response.
    val surplusIntegral: Int? = null,
    val useIntegral: Boolean? = null,
    val usedIntegral: Int? = null,
    val shippingOptions: List<MallShippingOptionDto>? = null,
)
