/*
 * Decodes a payment query reply whose fields may be missing, and isPaid turns it into a yes-or-no
 * result.
 */
package com.garderex.userapp.data.remote.dto

import com.garderex.userapp.core.network.FlexibleStringOrNullSerializer
import kotlinx.serialization.Serializable

@Serializable
data class PayQueryResultDto(
    val paid: Int? = null,
    @Serializable(with = FlexibleStringOrNullSerializer::class)
    val status: String? = null,
) {
    // Paid when the flag is 1 or the status reads "1" or "paid" (case-insensitive).
    fun isPaid(): Boolean {
        // When both fields are null, every check fails, so the result is false.
        return paid == 1 || status == "1" || status?.lowercase() == "paid"
    }
}
