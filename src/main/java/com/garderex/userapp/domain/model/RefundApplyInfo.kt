package com.garderex.userapp.domain.model

import com.garderex.userapp.core.money.Money

/** 退款申请前的订单信息（金额/商品）。 */
data class RefundApplyInfo(
    val id: Long,
    val mallType: Int,
    val orderNo: String,
    val paid: Boolean,
    val payPrice: Money,
    val totalNum: Int,
    val items: List<OrderItem>,
)
