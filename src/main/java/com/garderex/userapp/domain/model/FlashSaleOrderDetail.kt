/*
 * Immutable value holding one line item of a flash-sale order: store, product, unit weight and
 * price, quantity and total weight.
 */
package com.garderex.userapp.domain.model

data class FlashSaleOrderDetail(
    val storeName: String,
    val image: String,
    val weight: Double,
    val price: Double,
    val additionalAmount: Double,
    val cartNum: Int,
    val totalWeight: Double,
    val productId: Long = 0L,
    val productName: String = "",
    val sku: String = ""
)
