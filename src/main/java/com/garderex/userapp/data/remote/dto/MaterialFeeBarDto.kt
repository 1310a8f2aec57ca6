/*
 * Serializable record of one bar entry, holding an inventory id, a type, a count, and an optional
 * fee per gram and unit weight as strings.
 */
package com.garderex.userapp.data.remote.dto

import com.garderex.userapp.core.network.FlexibleStringOrNullSerializer
import kotlinx.serialization.Serializable

/**
 * Fee and weight default to null, so payloads that omit them still decode; the other three fields
 * are required.
 */
@Serializable
data class MaterialFeeBarDto(
    val goldBarInventoryId: Long,
    val barType: String,
    val barCount: Int,
    @Serializable(with = FlexibleStringOrNullSerializer::class) val feePerGram: String? = null,
    @Serializable(with = FlexibleStringOrNullSerializer::class) val unitWeight: String? = null,
)
