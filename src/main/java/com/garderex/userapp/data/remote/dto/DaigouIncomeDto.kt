package com.garderex.userapp.data.remote.dto

import com.garderex.userapp.core.network.FlexibleStringOrNullSerializer
import kotlinx.serialization.Serializable

/**
 * 代购收益 DTO
 *
 * orderId / amount / commissionRate 使用宽松的字符串反序列化。
 */
@Serializable
data class DaigouIncomeDto(
    val incomeTypeDesc: String? = null,
    @Serializable(with = FlexibleStringOrNullSerializer::class) val orderId: String? = null,
    @Serializable(with = FlexibleStringOrNullSerializer::class) val amount: String? = null,
    val status: Int? = null,
    val statusDesc: String? = null,
    @Serializable(with = FlexibleStringOrNullSerializer::class) val commissionRate: String? = null,
    val createTime: String? = null,
)
