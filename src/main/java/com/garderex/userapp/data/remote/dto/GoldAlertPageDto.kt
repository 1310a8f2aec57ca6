/*
 * Wraps one page of alert records; a missing list key decodes to an empty list.
 */
package com.garderex.userapp.data.remote.dto

import kotlinx.serialization.Serializable

@Serializable
data class GoldAlertPageDto(
    val list: List<GoldAlertDto> = emptyList()
)
