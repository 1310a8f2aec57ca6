/*
 * Holds a decoded group-buy product detail payload: a nested product object, attribute and spec
 * lists, and optional timing, quota, amount and join fields.
 */
package com.garderex.userapp.data.remote.dto

import com.garderex.userapp.core.network.FlexibleBooleanOrIntOrNullSerializer
import com.garderex.userapp.core.network.FlexibleStringOrNullSerializer
import kotlinx.serialization.Serializable

/**
 * Every property has a default, so missing keys decode as null, empty lists or a
 * default-constructed product; quota, totalWage and amountStr use their annotated serializers
 * instead of the standard ones.
 */
@Serializable
data class GroupBuyProductDetailDto(
    val storeCombination: GroupBuyProductDto = GroupBuyProductDto(),
    val startTime: Long? = null,
    val stopTime: Long? = null,
    @Serializable(with = FlexibleBooleanOrIntOrNullSerializer::class)
    val quota: Int? = null,
    @Serializable(with = FlexibleStringOrNullSerializer::class)
    val totalWage: String? = null,
    @Serializable(with = FlexibleStringOrNullSerializer::class)
    val amountStr: String? = null,
    val userJoinPink: Boolean? = null,
    val productAttr: List<GroupBuyProductAttributeDto> = emptyList(),
    val specExtraList: List<GroupBuySpecDto> = emptyList(),
)
