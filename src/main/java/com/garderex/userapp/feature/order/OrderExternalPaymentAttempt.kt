package com.garderex.userapp.feature.order

import com.garderex.userapp.domain.model.MallPaymentQueryChannel

/**
 * 一笔外跳支付的订单号、查询渠道与当前阶段。
 */
data class OrderExternalPaymentAttempt(
    val orderNo: String,
    val queryChannel: MallPaymentQueryChannel,
    val phase: OrderExternalPaymentPhase = OrderExternalPaymentPhase.AWAITING_PLATFORM,
)
