/*
 * Holds one VIP level's benefit figures decoded from a remote JSON payload, with custom
 * serializers turning level and grade into Int? and experience, buy, sold and discount into
 * String?.
 */
package com.garderex.userapp.data.remote.dto

import com.garderex.userapp.core.network.FlexibleBooleanOrIntOrNullSerializer
import com.garderex.userapp.core.network.FlexibleStringOrNullSerializer
import kotlinx.serialization.Serializable

/**
 * Every property defaults to null, so missing JSON keys decode as null instead of failing.
 */
@Serializable
data class VipLevelBenefitDto(
    @Serializable(with = FlexibleBooleanOrIntOrNullSerializer::class) val level: Int? = null,
    @Serializable(with = FlexibleBooleanOrIntOrNullSerializer::class) val grade: Int? = null,
    val icon: String? = null,
    @Serializable(with = FlexibleStringOrNullSerializer::class) val experience: String? = null,
    @Serializable(with = FlexibleStringOrNullSerializer::class) val buy: String? = null,
    @Serializable(with = FlexibleStringOrNullSerializer::class) val sold: String? = null,
    @Serializable(with = FlexibleStringOrNullSerializer::class) val discount: String? = null,
)
