/*
 * Decodes a gold bar product list whose items may arrive under either list or records; a missing
 * key stays null.
 */
package com.garderex.userapp.data.remote.dto

import kotlinx.serialization.Serializable

@Serializable
data class GoldBarProductListDto(
    val list: List<GoldBarProductItemDto>? = null,
    val records: List<GoldBarProductItemDto>? = null,
)
