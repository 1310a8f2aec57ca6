/*
 * Holds a gold bar order's land and air freight values as nullable strings.
 */
package com.garderex.userapp.data.remote.dto

import com.garderex.userapp.core.network.FlexibleStringOrNullSerializer
import kotlinx.serialization.Serializable

/**
 * Both fields decode through FlexibleStringOrNullSerializer and fall back to null when missing
 * from the payload.
 */
@Serializable
data class GoldBarOrderShippingTemplateDto(
    @Serializable(with = FlexibleStringOrNullSerializer::class) val landFreight: String? = null,
    @Serializable(with = FlexibleStringOrNullSerializer::class) val airFreight: String? = null,
)
