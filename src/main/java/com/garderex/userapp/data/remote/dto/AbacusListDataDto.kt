/*
 * Serializable page of abacus records; both fields default when absent from JSON.
 */
package com.garderex.userapp.data.remote.dto

import kotlinx.serialization.Serializable

@Serializable
data class AbacusListDataDto(
    val list: List<AbacusRecordDto> = emptyList(),
    val total: Long = 0,
)
