package com.garderex.userapp.domain.model

import com.garderex.userapp.core.money.Weight

/**
 * 提现订单领域模型。
 */
data class WithdrawOrder(
    val id: Long,
    val orderNo: String,
    val metal: MetalType,
    val weight: Weight,
    val fulfillmentType: FulfillmentType,
    val status: WithdrawStatus,
    val createdAtMs: Long,

    // === 展示字段 ===
    val weightText: String = "",
    val statusCode: Int = -1,
    val createdAtText: String = "",
    val realTimePrice: String = "",

    // === 快递字段 ===
    val expressNo: String = "",

    // === 提货字段 ===
    val reservationId: Long? = null,
    val pickupCode: String = "",
    val receiverName: String = "",
    val receiverPhone: String = "",
)
