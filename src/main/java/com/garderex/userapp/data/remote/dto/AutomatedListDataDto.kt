/*
 * A page of automated orders plus total; absent fields default empty.
 */
package com.garderex.userapp.data.remote.dto

import kotlinx.serialization.Serializable

@Serializable
data class AutomatedListDataDto(
    val list: List<AutomatedOrderDto> = emptyList(),
    val total: Long = 0,
)
