/*
 * Holds one factory-center order row: product details, process, weight text, quantity, and a
 * numeric status with its description.
 */
package com.garderex.userapp.domain.model

data class FactoryCenterOrder(
    val id: Long,
    val orderNo: String,
    val productName: String,
    val productImage: String,
    val process: String,
    val weightValue: String,
    val quantity: Int,
    val status: Int,
    val statusDesc: String,
    val createTime: String
)
