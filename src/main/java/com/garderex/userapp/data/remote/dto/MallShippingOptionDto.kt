/*
 * Describes one shipping option decoded from JSON, where expressType and name must be present.
 */
package com.garderex.userapp.data.remote.dto

import com.garderex.userapp.core.network.FlexibleStringOrNullSerializer
import kotlinx.serialization.Serializable

@Serializable
data class MallShippingOptionDto(
    val expressType: Int,
    val name: String,
    @Serializable(with = FlexibleStringOrNullSerializer::class)
    val shippingFee: String? = null,
    val cod: Boolean = false
)
