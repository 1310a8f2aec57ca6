package com.garderex.userapp.data.remote.dto

import com.garderex.userapp.core.network.FlexibleStringOrNullSerializer
import kotlinx.serialization.Serializable

/**
 * 代购详情。所有字段均可空,缺失时为 null;金额类字段用 FlexibleString 兜住。
 */
@Serializable
data class DaigouDetailDto(
    @Serializable(with = FlexibleStringOrNullSerializer::class)
    val totalCommission: String? = null,
    @Serializable(with = FlexibleStringOrNullSerializer::class)
    val todayIncome: String? = null,
    @Serializable(with = FlexibleStringOrNullSerializer::class)
    val yesterdayIncome: String? = null,
    val monthlyOrders: Int? = null,
    @Serializable(with = FlexibleStringOrNullSerializer::class)
    val monthlyAmount: String? = null,
    val totalOrders: Int? = null,
    @Serializable(with = FlexibleStringOrNullSerializer::class)
    val totalAmount: String? = null,
    val ratingCount: Int? = null,
    @Serializable(with = FlexibleStringOrNullSerializer::class)
    val averageRating: String? = null,
    @Serializable(with = FlexibleStringOrNullSerializer::class)
    val depositPaidAmount: String? = null,
    @Serializable(with = FlexibleStringOrNullSerializer::class)
    val guaranteeAmount: String? = null,
    val depositProgressPercent: Int? = null,
)
