/*
 * Decodes one page of reservations. Items may come under either list or records, and missing keys
 * fall back to empty lists or null paging numbers.
 */
package com.garderex.userapp.data.remote.dto

import kotlinx.serialization.Serializable

@Serializable
data class ReservationPageDto(
    val list: List<ReservationDto> = emptyList(),
    val records: List<ReservationDto> = emptyList(),
    val total: Long? = null,
    val current: Int? = null,
    val size: Int? = null,
)
