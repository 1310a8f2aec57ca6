/*
 * Models one spec entry decoded from JSON with kotlinx.serialization; every field is nullable and
 * defaults to null, so a missing key decodes as null instead of failing.
 */
package com.garderex.userapp.data.remote.dto

import com.garderex.userapp.core.network.FlexibleStringOrNullSerializer
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement

/**
 * attrValueId and attrValue stay raw JsonElement, so any JSON shape is accepted and callers must
 * interpret it, while every other field except suk decodes through FlexibleStringOrNullSerializer
 * rather than the default String serializer.
 */
@Serializable
data class GroupBuySpecDto(
    val attrValueId: JsonElement? = null,
    val suk: String? = null,
    val attrValue: JsonElement? = null,
    @Serializable(with = FlexibleStringOrNullSerializer::class) val weight: String? = null,
    @Serializable(with = FlexibleStringOrNullSerializer::class) val laborCost: String? = null,
    @Serializable(with = FlexibleStringOrNullSerializer::class) val price: String? = null,
    @Serializable(with = FlexibleStringOrNullSerializer::class) val otPrice: String? = null,
    @Serializable(with = FlexibleStringOrNullSerializer::class) val additionalFee: String? = null,
    @Serializable(with = FlexibleStringOrNullSerializer::class) val additionalAmount: String? = null,
    @Serializable(with = FlexibleStringOrNullSerializer::class) val totalPrice: String? = null,
)
