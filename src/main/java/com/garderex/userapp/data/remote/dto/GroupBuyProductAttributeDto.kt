/*
 * Holds one group-buy product attribute decoded from JSON; null defaults let absent keys decode
 * without error.
 */
package com.garderex.userapp.data.remote.dto

import com.garderex.userapp.core.network.FlexibleLongOrNullSerializer
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement

/**
 * attrValues stays a raw JsonElement, so any JSON shape passes through undecoded.
 */
@Serializable
data class GroupBuyProductAttributeDto(
    @Serializable(with = FlexibleLongOrNullSerializer::class) val id: Long? = null,
    val attrName: String? = null,
    val attrValues: JsonElement? = null,
)
