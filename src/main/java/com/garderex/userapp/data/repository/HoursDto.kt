/*
 * Serializable hours record; every field has a default except serverTime, so decoding input
 * without it fails.
 */
package com.garderex.userapp.data.repository

import kotlinx.serialization.Serializable

@Serializable
internal data class HoursDto(
    val configured: Boolean = false,
    val allDay: Boolean = false,
    val intervals: List<IntervalDto> = emptyList(),
    val serverTime: Long
)
