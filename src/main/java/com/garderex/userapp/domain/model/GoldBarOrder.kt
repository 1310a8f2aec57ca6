/*
 * Immutable gold bar order record holding a numeric status with its display name, plus product,
 * payment, quantity and weight data.
 */
package com.garderex.userapp.domain.model

data class GoldBarOrder(
    val id: Long,
    val orderNo: String,
    val status: Int,
    val statusName: String,
    val productName: String,
    val productImage: String,
    val payAmount: Double,
    val quantity: Int,
    val weight: Double,
    val createTime: String,
    val invoice: String
)
