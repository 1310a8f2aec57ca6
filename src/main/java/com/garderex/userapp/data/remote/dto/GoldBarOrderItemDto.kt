/*
 * Holds one gold bar line item decoded from a network response, with every field nullable so that
 * partial payloads still decode.
 */
package com.garderex.userapp.data.remote.dto

import com.garderex.userapp.core.network.FlexibleStringOrNullSerializer
import kotlinx.serialization.Serializable

/**
 * Each field defaults to null, so a missing JSON key decodes as null. The weight and fee strings
 * go through FlexibleStringOrNullSerializer instead of the default String serializer.
 */
@Serializable
data class GoldBarOrderItemDto(
    val productName: String? = null,
    val productImage: String? = null,
    val image: String? = null,
    val metalType: Int? = null,
    @Serializable(with = FlexibleStringOrNullSerializer::class)
    val weight: String? = null,
    @Serializable(with = FlexibleStringOrNullSerializer::class)
    val unitWeight: String? = null,
    val quantity: Int? = null,
    @Serializable(with = FlexibleStringOrNullSerializer::class)
    val laborFee: String? = null,
    @Serializable(with = FlexibleStringOrNullSerializer::class)
    val extraFee: String? = null
)
