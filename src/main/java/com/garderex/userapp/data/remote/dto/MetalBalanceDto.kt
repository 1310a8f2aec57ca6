/*
 * Holds a balance per metal, decoded from a JSON object whose keys are the numeric strings "1",
 * "2" and "3", one key per field.
 */
package com.garderex.userapp.data.remote.dto

import com.garderex.userapp.core.network.FlexibleStringOrNullSerializer
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * The null defaults let any of these keys be missing from the JSON.
 */
@Serializable
data class MetalBalanceDto(
    @SerialName("1")
    @Serializable(with = FlexibleStringOrNullSerializer::class)
    val gold: String? = null,
    @SerialName("2")
    @Serializable(with = FlexibleStringOrNullSerializer::class)
    val platinum: String? = null,
    @SerialName("3")
    @Serializable(with = FlexibleStringOrNullSerializer::class)
    val silver: String? = null,
)
