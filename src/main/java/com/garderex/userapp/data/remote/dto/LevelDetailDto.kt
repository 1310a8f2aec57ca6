/*
 * Level detail read through kotlinx.serialization; buy, sold and silverSold go through
 * FlexibleStringOrNullSerializer into nullable strings.
 */
package com.garderex.userapp.data.remote.dto

import com.garderex.userapp.core.network.FlexibleStringOrNullSerializer
import kotlinx.serialization.Serializable

/**
 * Every property has a default, so input may omit any field; a missing nobleMeta becomes an empty
 * list, not null.
 */
@Serializable
data class LevelDetailDto(
    @Serializable(with = FlexibleStringOrNullSerializer::class)
    val buy: String? = null,
    @Serializable(with = FlexibleStringOrNullSerializer::class)
    val sold: String? = null,
    @Serializable(with = FlexibleStringOrNullSerializer::class)
    val silverSold: String? = null,
    val isOpen: Boolean? = null,
    val nobleMeta: List<NobleMetaDto> = emptyList(),
)
