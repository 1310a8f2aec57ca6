package com.garderex.userapp.data.remote.dto

import kotlinx.serialization.Serializable

/** 工厂订单列表项 */
@Serializable
data class FactoryOrderItemDto(
    val id: Long = 0,
    val orderNo: String? = null,
    val productName: String? = null,
    val productImage: String? = null,
    val process: String? = null,
    val weightValue: String? = null,
    val quantity: Int? = null,
    val status: Int? = null,
    val statusDesc: String? = null,
    val createTime: String? = null
)
