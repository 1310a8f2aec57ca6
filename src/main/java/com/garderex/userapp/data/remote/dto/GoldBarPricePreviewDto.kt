/*
 * Holds a gold bar price preview decoded with kotlinx.serialization: integer delivery and express
 * type codes plus the payment, labor, extra, shipping and handling amounts kept as strings.
 */
package com.garderex.userapp.data.remote.dto

import com.garderex.userapp.core.network.FlexibleStringOrNullSerializer
import kotlinx.serialization.Serializable

/**
 * Every property defaults to null, so a response missing any key still decodes. The amount fields
 * go through FlexibleStringOrNullSerializer instead of plain String decoding.
 */
@Serializable
data class GoldBarPricePreviewDto(
    val deliveryType: Int? = null,
    val expressType: Int? = null,
    @Serializable(with = FlexibleStringOrNullSerializer::class) val payAmount: String? = null,
    @Serializable(with = FlexibleStringOrNullSerializer::class) val laborAmount: String? = null,
    @Serializable(with = FlexibleStringOrNullSerializer::class) val extraFee: String? = null,
    @Serializable(with = FlexibleStringOrNullSerializer::class) val shippingFee: String? = null,
    @Serializable(with = FlexibleStringOrNullSerializer::class) val payHandlingFee: String? = null,
)
