/*
 * Serializable wrapper whose list defaults to empty, so decoding tolerates a missing list key.
 */
package com.garderex.userapp.data.remote.dto

import kotlinx.serialization.Serializable

@Serializable
data class HomeProductListDataDto(
    val list: List<HomeProductDto> = emptyList()
)
