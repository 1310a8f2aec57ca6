/*
 * Holds a decoded material fee breakdown: plate weight and per-gram fee, bar items and service
 * fee, with amounts kept as nullable strings.
 */
package com.garderex.userapp.data.remote.dto

import com.garderex.userapp.core.network.FlexibleStringOrNullSerializer
import kotlinx.serialization.Serializable

/**
 * Absent keys take their defaults, so missing amounts decode as null and missing bar items as an
 * empty list.
 */
@Serializable
data class MaterialFeeDetailsDto(
    @Serializable(with = FlexibleStringOrNullSerializer::class) val plateWeight: String? = null,
    @Serializable(with = FlexibleStringOrNullSerializer::class) val plateFeePerGram: String? = null,
    val barItems: List<MaterialFeeBarDto> = emptyList(),
    @Serializable(with = FlexibleStringOrNullSerializer::class) val serviceFee: String? = null,
)
