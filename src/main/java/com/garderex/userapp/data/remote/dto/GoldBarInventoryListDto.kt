/*
 * Takes inventory items under list or records; any key the JSON omits stays null.
 */
package com.garderex.userapp.data.remote.dto

import kotlinx.serialization.Serializable

@Serializable
data class GoldBarInventoryListDto(
    val list: List<GoldBarInventoryDto>? = null,
    val records: List<GoldBarInventoryDto>? = null
)
