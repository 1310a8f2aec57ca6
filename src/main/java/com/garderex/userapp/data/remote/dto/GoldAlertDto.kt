/*
 * Models one alert record decoded with kotlinx.serialization; price and createTime pass through
 * one custom serializer, type and status through another.
 */
package com.garderex.userapp.data.remote.dto

import com.garderex.userapp.core.network.FlexibleBooleanOrIntOrNullSerializer
import com.garderex.userapp.core.network.FlexibleStringOrNullSerializer
import kotlinx.serialization.Serializable

/**
 * Keys missing from the input take these defaults: id 0, metalType 1, and null for every other
 * field.
 */
@Serializable
data class GoldAlertDto(
    val id: Long = 0,
    val metalType: Int = 1,
    @Serializable(with = FlexibleStringOrNullSerializer::class)
    val price: String? = null,
    @Serializable(with = FlexibleBooleanOrIntOrNullSerializer::class)
    val type: Int? = null,
    @Serializable(with = FlexibleBooleanOrIntOrNullSerializer::class)
    val status: Int? = null,
    @Serializable(with = FlexibleStringOrNullSerializer::class)
    val createTime: String? = null
)
