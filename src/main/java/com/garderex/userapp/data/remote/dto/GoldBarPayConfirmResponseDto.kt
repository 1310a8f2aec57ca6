/*
 * Deserializes a payment-confirmation reply, and any field the payload omits stays null.
 */
package com.garderex.userapp.data.remote.dto

import kotlinx.serialization.Serializable

@Serializable
data class GoldBarPayConfirmResponseDto(
    val payStatus: Int? = null,
    val isPaid: Boolean? = null,
)
