/*
 * Serializable response for the group-buy express fee, whose totalPrice is decoded by a custom
 * serializer and stays null when absent.
 */
package com.garderex.userapp.data.remote.dto

import com.garderex.userapp.core.network.FlexibleStringOrNullSerializer
import kotlinx.serialization.Serializable

@Serializable
data class GroupBuyExpressFeeDto(
    @Serializable(with = FlexibleStringOrNullSerializer::class)
    val totalPrice: String? = null,
)
