/*
 * Holds a bar type's unit weight, stock count and per-gram fee, which defaults to zero.
 */
package com.garderex.userapp.feature.wallet

data class GoldBarInventoryItem(
    val id: Long,
    val barType: String,
    val unitWeight: Double,
    val stock: Int,
    val feePerGram: Double = 0.0,
)
