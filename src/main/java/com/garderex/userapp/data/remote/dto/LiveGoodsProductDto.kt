/*
 * Decoded live goods product holding its metal type and pricing mode.
 */
package com.garderex.userapp.data.remote.dto

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * A missing metal_type decodes to 0 and a missing pricing_mode to null.
 */
@Serializable
data class LiveGoodsProductDto(
    @SerialName("metal_type")
    val metalType: Int = 0,
    @SerialName("pricing_mode")
    val pricingMode: Int? = null,
)
