/*
 * Immutable cart line for a gold bar product, carrying quantity, stock, unit weight, delivery type
 * and fees.
 */
package com.garderex.userapp.domain.model

data class GoldBarCartItem(
    val id: Long,
    val productId: Long,
    val productName: String,
    val productImage: String,
    val metalType: Int,
    val unitWeight: Double,
    val quantity: Int,
    val stock: Int,
    val deliveryType: Int,
    val laborFee: Double,
    val extraFee: Double,
)
