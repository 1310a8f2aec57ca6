/*
 * Holds one decoded order summary: fee and amount totals, the line items, the user balance and a
 * delivery address, side by side in one flat object.
 */
package com.garderex.userapp.data.remote.dto

import com.garderex.userapp.core.network.FlexibleStringOrNullSerializer
import kotlinx.serialization.Serializable

/**
 * Every property is nullable with a null default, so a key missing from the JSON decodes to null
 * instead of failing; amounts are kept as String through FlexibleStringOrNullSerializer, so
 * callers must parse them before any arithmetic.
 */
@Serializable
data class FlashSaleOrderInfoDto(
    val mallType: Int? = null,
    val addressId: Long? = null,
    @Serializable(with = FlexibleStringOrNullSerializer::class) val totalLaborCost: String? = null,
    @Serializable(with = FlexibleStringOrNullSerializer::class) val payFee: String? = null,
    @Serializable(with = FlexibleStringOrNullSerializer::class) val freightFee: String? = null,
    @Serializable(with = FlexibleStringOrNullSerializer::class) val couponFee: String? = null,
    @Serializable(with = FlexibleStringOrNullSerializer::class) val totalAdditionalAmount: String? = null,
    @Serializable(with = FlexibleStringOrNullSerializer::class) val proTotalFee: String? = null,
    val orderDetailList: List<FlashSaleOrderDetailDto>? = null,
    val orderProNum: Int? = null,
    @Serializable(with = FlexibleStringOrNullSerializer::class) val userBalance: String? = null,
    val realName: String? = null,
    val phone: String? = null,
    val province: String? = null,
    val city: String? = null,
    val district: String? = null,
    val detail: String? = null,
    val isDefault: Boolean? = null,
)
