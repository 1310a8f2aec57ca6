/*
 * Holds a product record decoded from JSON by kotlinx.serialization; every field defaults to null,
 * so absent keys decode to null.
 */
package com.garderex.userapp.data.remote.dto

import com.garderex.userapp.core.network.FlexibleLongOrNullSerializer
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement

/**
 * The id is decoded by FlexibleLongOrNullSerializer, not plain Long; sliderImage stays a raw
 * JsonElement, accepting any JSON shape.
 */
@Serializable
data class GroupBuyProductDto(
    @Serializable(with = FlexibleLongOrNullSerializer::class)
    val id: Long? = null,
    val storeName: String? = null,
    val title: String? = null,
    val image: String? = null,
    val sliderImage: JsonElement? = null,
    val videoLink: String? = null,
    val content: String? = null,
    val sales: Int? = null,
    val people: Int? = null,
    val goldType: Int? = null,
)
