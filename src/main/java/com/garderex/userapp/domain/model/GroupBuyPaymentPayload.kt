/*
 * Pairs an order number with an order-info string, both kept as plain text.
 */
package com.garderex.userapp.domain.model

data class GroupBuyPaymentPayload(
    val orderInfo: String,
    val orderNo: String
)
