/*
 * Carries one flash-sale order as plain data: identifiers, a numeric status with its display text,
 * store, image, amounts, string timestamps, optional delivery and recipient fields defaulting to
 * empty, and its line items in details.
 */
package com.garderex.userapp.domain.model

data class FlashSaleOrder(
    val id: Long,
    val orderId: String,
    val orderNo: String,
    val prodOrderNo: String,
    val status: Int,
    val statusStr: String,
    val storeName: String,
    val image: String,
    val payFee: Double,
    val weight: Double,
    val createTime: String,
    val payTime: String = "",
    val deliveryId: String = "",
    val userAddress: String = "",
    val realName: String = "",
    val userPhone: String = "",
    val totalPrice: Double = 0.0,
    val totalAdditionalAmount: Double = 0.0,
    val freightPrice: Double = 0.0,
    val mark: String = "",
    val details: List<FlashSaleOrderDetail> = emptyList()
)
