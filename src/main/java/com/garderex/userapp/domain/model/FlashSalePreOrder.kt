/*
 * Immutable value holding a pre-order number, its expiry timestamp and the payment flags.
 */
package com.garderex.userapp.domain.model

/**
 * orderInfoVo is the only nullable field; the four flags take their defaults when omitted.
 */
data class FlashSalePreOrder(
    val preOrderNo: String,
    val expireTimestamp: Long,
    val orderInfoVo: FlashSaleOrderInfo?,
    val auBalance: Double,
    val yuePayOpen: Boolean = false,
    val alipayOpen: Boolean = true,
    val isCoupon: Boolean = false,
    val storeSelfMention: Boolean = false,
)
