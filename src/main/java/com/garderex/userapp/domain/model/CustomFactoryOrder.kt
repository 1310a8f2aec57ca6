package com.garderex.userapp.domain.model

/** 定制加工订单 */
data class CustomFactoryOrder(
    val id: Long,
    val orderNo: String,
    val productId: Long,
    val productName: String,
    val productImage: String,
    val process: String,
    val quantity: Int,
    val estimatedWeight: String,
    val actualWeight: String,
    val estimatedProcessFee: String,
    val actualProcessFee: String,
    val materialFee: String,
    val totalAmount: String,
    val supplementMaterialWeight: String,
    val returnMaterialWeight: String,
    val status: Int,
    val statusDesc: String,
    val expressNo: String,
    val createTime: String
)
