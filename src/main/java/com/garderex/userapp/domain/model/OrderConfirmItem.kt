/*
 * Holds one line of an order being confirmed, including its pricing mode and the live room and
 * session it came from.
 */
package com.garderex.userapp.domain.model

data class OrderConfirmItem(
    val productId: Long,
    val tempId: Int? = null,
    val attrValueId: Long,
    val name: String,
    val image: String,
    val sku: String,
    val price: String,
    val quantity: Int,
    val weight: String,
    val metalType: Int,
    val pricingMode: ProductPricingMode = ProductPricingMode.WEIGHT,
    val liveRoomId: Long = 0L,
    val liveSessionId: Long = 0L,
)
