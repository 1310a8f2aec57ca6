/*
 * Holds an order number together with its order info string for instant payment.
 */
package com.garderex.userapp.domain.model

data class GoldBarInstantPayOrder(
    val orderNo: String,
    val orderInfo: String
)
