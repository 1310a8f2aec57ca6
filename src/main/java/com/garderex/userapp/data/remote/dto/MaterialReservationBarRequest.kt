/*
 * Serializable request body; both fields are required, having no defaults.
 */
package com.garderex.userapp.data.remote.dto

import kotlinx.serialization.Serializable

@Serializable
data class MaterialReservationBarRequest(
    val barCount: Int,
    val goldBarInventoryId: Long
)
