package com.garderex.userapp.data.remote.dto

import com.garderex.userapp.core.network.FlexibleBooleanOrIntOrNullSerializer
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement

/**
 * 呗商城签到信息响应体。
 * - singRecord: 保持为原始 JsonElement。
 */
@Serializable
data class BeiMallSignInfoDto(
    @Serializable(with = FlexibleBooleanOrIntOrNullSerializer::class) val sumSignDay: Int? = null,
    @Serializable(with = FlexibleBooleanOrIntOrNullSerializer::class) val integral: Int? = null,
    val singRecord: JsonElement? = null,
    @Serializable(with = FlexibleBooleanOrIntOrNullSerializer::class) val isDaySign: Int? = null,
)
