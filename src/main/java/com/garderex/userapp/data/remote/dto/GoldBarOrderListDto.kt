/*
 * Serializable wrapper for an order list, which stays null rather than empty when the field is
 * absent.
 */
package com.garderex.userapp.data.remote.dto

import kotlinx.serialization.Serializable

@Serializable
data class GoldBarOrderListDto(
    val list: List<GoldBarOrderDto>? = null,
)
