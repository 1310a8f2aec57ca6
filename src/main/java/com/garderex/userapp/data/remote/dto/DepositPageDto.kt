/*
 * Holds one page of deposit orders decoded from a paged remote response.
 */
package com.garderex.userapp.data.remote.dto

import kotlinx.serialization.Serializable

/**
 * Defaults let decoding succeed when any field is missing.
 */
@Serializable
data class DepositPageDto(
    val records: List<DepositOrderDto> = emptyList(),
    val total: Long? = null,
    val current: Int? = null,
    val pages: Int? = null
)
