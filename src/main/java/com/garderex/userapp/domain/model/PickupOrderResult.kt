/*
 * Holds the order number, whether it is already paid, and optional Alipay order info.
 */
package com.garderex.userapp.domain.model

data class PickupOrderResult(
    val orderNo: String,
    val paid: Boolean,
    val alipayOrderInfo: String?,
)
