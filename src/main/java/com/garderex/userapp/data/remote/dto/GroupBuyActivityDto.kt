/*
 * Holds one group-buy activity as decoded from JSON by kotlinx.serialization, with its spec
 * entries kept in attrValue.
 */
package com.garderex.userapp.data.remote.dto

import com.garderex.userapp.core.network.FlexibleLongOrNullSerializer
import com.garderex.userapp.core.network.FlexibleStringOrNullSerializer
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement

/**
 * Every property has a default, so absent keys decode to null or an empty attrValue. The image
 * fields stay raw JsonElement, so any JSON shape is accepted for them. The id and price fields are
 * decoded by the named custom serializers.
 */
@Serializable
data class GroupBuyActivityDto(
    @Serializable(with = FlexibleLongOrNullSerializer::class)
    val id: Long? = null,
    val title: String? = null,
    val image: JsonElement? = null,
    val images: JsonElement? = null,
    val sliderImage: JsonElement? = null,
    @Serializable(with = FlexibleStringOrNullSerializer::class)
    val price: String? = null,
    val sales: Int? = null,
    val people: Int? = null,
    val startTime: Long? = null,
    val stopTime: Long? = null,
    val combinationStatus: Int? = null,
    val combinationStatusName: String? = null,
    val attrValue: List<GroupBuySpecDto> = emptyList(),
)
