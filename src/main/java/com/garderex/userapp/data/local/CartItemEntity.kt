/*
 * Holds one CartItemEntity row as CartQueries.selectAll returns it: the item's quantity, price,
 * stock and merchant details.
 */
package com.garderex.userapp.data.local

data class CartItemEntity(
    val sku: String,
    val productId: Long,
    val quantity: Long,
    val unitPriceFen: Long,
    val available: Long,
    val name: String,
    val imageUrl: String,
    val specification: String,
    val merchantId: Long,
    val merchantName: String,
    val merchantLogo: String,
    val pricingMode: Long,
    val stock: Long,
)
