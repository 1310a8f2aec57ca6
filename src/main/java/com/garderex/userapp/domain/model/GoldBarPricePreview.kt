/*
 * Holds the amounts of one gold bar price quote for a delivery type; the express type may be null.
 */
package com.garderex.userapp.domain.model

data class GoldBarPricePreview(
    val deliveryType: Int,
    val expressType: Int?,
    val payAmount: Double,
    val laborAmount: Double,
    val extraFee: Double,
    val shippingFee: Double,
    val payHandlingFee: Double
)
