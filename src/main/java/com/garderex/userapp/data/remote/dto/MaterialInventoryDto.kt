/*
 * Serializable inventory record whose defaults let absent JSON keys decode as zero or null.
 */
package com.garderex.userapp.data.remote.dto

import kotlinx.serialization.Serializable

@Serializable
data class MaterialInventoryDto(
    val id: Long = 0,
    val barType: String? = null,
    val name: String? = null,
    val unitWeight: String? = null,
    val stock: Int = 0,
    val feePerGram: String? = null
)
