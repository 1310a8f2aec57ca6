/*
 * Decoded pickup-order reply whose absent fields fall back to empty, false or null.
 */
package com.garderex.userapp.data.remote.dto

import kotlinx.serialization.Serializable

@Serializable
data class PickupOrderResponseDto(
    val orderNo: String = "",
    val status: Boolean = false,
    val alipayRequest: String? = null,
)
