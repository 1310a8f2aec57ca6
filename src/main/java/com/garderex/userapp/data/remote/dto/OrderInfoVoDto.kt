/*
 * Holds one order's data as decoded by kotlinx.serialization: fee, discount, weight and balance
 * figures kept as nullable strings, the chosen coupon and address with its recipient fields, the
 * user's points and balance, a remark, merchant id and the list of order detail items.
 */
package com.garderex.userapp.data.remote.dto

import com.garderex.userapp.core.network.FlexibleStringOrNullSerializer
import kotlinx.serialization.Serializable

/**
 * Every property has a default, so a JSON object missing any key still decodes: for example, with
 * no keys at all, mallType becomes 0, orderDetailList an empty list and every other field null.
 * The money, weight and balance fields go through FlexibleStringOrNullSerializer rather than the
 * plain String serializer, while counts such as orderProNum and userIntegral stay Int.
 */
@Serializable
data class OrderInfoVoDto(
    val mallType: Int = 0,
    @Serializable(with = FlexibleStringOrNullSerializer::class)
    val freightFee: String? = null,
    val userCouponId: Long? = null,
    @Serializable(with = FlexibleStringOrNullSerializer::class)
    val couponFee: String? = null,
    @Serializable(with = FlexibleStringOrNullSerializer::class)
    val totalLaborCost: String? = null,
    @Serializable(with = FlexibleStringOrNullSerializer::class)
    val totalAdditionalAmount: String? = null,
    @Serializable(with = FlexibleStringOrNullSerializer::class)
    val totalFixedPrice: String? = null,
    @Serializable(with = FlexibleStringOrNullSerializer::class)
    val vipLevelDis: String? = null,
    @Serializable(with = FlexibleStringOrNullSerializer::class)
    val proTotalFee: String? = null,
    @Serializable(with = FlexibleStringOrNullSerializer::class)
    val proTotalWeight: String? = null,
    val orderProNum: Int? = null,
    @Serializable(with = FlexibleStringOrNullSerializer::class)
    val payFee: String? = null,
    val addressId: Long? = null,
    val realName: String? = null,
    val phone: String? = null,
    val province: String? = null,
    val city: String? = null,
    val district: String? = null,
    val detail: String? = null,
    val isDefault: Boolean? = null,
    val userIntegral: Int? = null,
    @Serializable(with = FlexibleStringOrNullSerializer::class)
    val userBalance: String? = null,
    val remark: String? = null,
    val orderDetailList: List<OrderDetailItemDto> = emptyList(),
    val merchantId: Long? = null
)
