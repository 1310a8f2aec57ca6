/*
 * Serializable request body carrying only the id sent to confirm receipt.
 */
package com.garderex.userapp.data.remote.dto

import kotlinx.serialization.Serializable

@Serializable
data class ConfirmReceiptRequest(
    val id: String,
)
