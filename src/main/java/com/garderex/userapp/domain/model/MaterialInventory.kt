/*
 * The stock record for one material, with numeric weight, count and per-gram fee.
 */
package com.garderex.userapp.domain.model

data class MaterialInventory(
    val id: Long,
    val name: String,
    val unitWeight: Double,
    val stock: Int,
    val feePerGram: Double,
)
