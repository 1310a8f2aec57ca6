/*
 * Decoded server reply describing the state of a live-anchor application, with snake_case keys
 * mapped to camelCase fields.
 */
package com.garderex.userapp.data.remote.dto

import com.garderex.userapp.core.network.FlexibleBooleanOrIntOrNullSerializer
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Missing keys take their defaults, so an absent status reads as -1, and applied is decoded with a
 * custom serializer.
 */
@Serializable
data class LiveAnchorApplicationStatusDto(
    @Serializable(with = FlexibleBooleanOrIntOrNullSerializer::class)
    val applied: Int? = null,
    val status: Int = -1,
    @SerialName("status_text") val statusText: String? = null,
    @SerialName("reject_reason") val rejectReason: String? = null,
    @SerialName("qr_code") val qrCode: String? = null,
)
