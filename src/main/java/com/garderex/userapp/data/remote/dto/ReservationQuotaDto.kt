/*
 * Decodes reservation availability for a date; if canReserve is missing, it decodes as false.
 */
package com.garderex.userapp.data.remote.dto

import kotlinx.serialization.Serializable

@Serializable
data class ReservationQuotaDto(
    val date: String = "",
    val canReserve: Boolean = false,
)
