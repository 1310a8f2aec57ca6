/*
 * Serializable payload with a string code and two optional price adjustments, each decoded through
 * FlexibleStringOrNullSerializer into a nullable string.
 */
package com.garderex.userapp.data.remote.dto

import com.garderex.userapp.core.network.FlexibleStringOrNullSerializer
import kotlinx.serialization.Serializable

@Serializable
data class NobleMetaDto(
    val code: String = "",
    @Serializable(with = FlexibleStringOrNullSerializer::class)
    val sellPriceAdjust: String? = null,
    @Serializable(with = FlexibleStringOrNullSerializer::class)
    val buyPriceAdjust: String? = null,
)
