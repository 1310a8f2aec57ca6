/*
 * Holds one product's after-sale figures; refundYuan is kept as a string.
 */
package com.garderex.userapp.domain.model

data class ItemAfterSaleDetail(
    val productId: Long,
    val productName: String,
    val image: String,
    val sku: String,
    val qty: Int,
    val refundYuan: String,
)
