/*
 * Serializable pre-order body wrapping line items; callers may pass only orderDetails and take the
 * defaulted type fields.
 */
package com.garderex.userapp.data.remote.dto

import kotlinx.serialization.Serializable

@Serializable
data class FlashSalePreOrderRequest(
    val mallType: Int = 0,
    val preOrderType: String = "seckill",
    val orderDetails: List<FlashSalePreOrderDetail>
)
