/*
 * Serializable page of order rows: a missing list decodes as empty and a missing total as null.
 */
package com.garderex.userapp.data.remote.dto

import kotlinx.serialization.Serializable

@Serializable
data class GoldBarOrderListDataDto(
    val list: List<GoldBarOrderRowDto> = emptyList(),
    val total: Long? = null,
)
