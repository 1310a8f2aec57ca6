/*
 * Wraps decoded trade records with a total; missing keys give an empty list and zero.
 */
package com.garderex.userapp.data.remote.dto

import kotlinx.serialization.Serializable

@Serializable
data class MetalTradeListDto(
    val list: List<MetalTradeDto> = emptyList(),
    val total: Int = 0
)
