package com.garderex.userapp.data.remote.api

import kotlinx.serialization.Serializable

/**
 * 创建金条订单请求体。
 */
@Serializable
data class GoldBarCreateOrderRequest(
    val orderNo: String,
    val deliveryType: Int,
    val payType: String,
    val code: String,
    val from: String = "weixinh5",
    val sourceType: String = "app",
    val policySceneKey: String? = null,
    val paymentMethod: String? = null,
    val accountRef: String? = null,
    val addressId: Long? = null,
    val expressType: Int? = null,
    val receiverName: String? = null,
    val receiverPhone: String? = null,
    val pickupReservationDate: String? = null,
    val goldBarMallType: Int? = null,
    val alipayOrderNo: String? = null,
    val rechargeImage: List<String>? = null,
    val userName: String? = null,
    val account: String? = null,
    val integralDeductionCount: Int? = null,
    val payPassword: String? = null,
)
