package com.garderex.userapp.domain.model

/** 支付结果 */
data class CustomFactoryPayment(
    val alipayRequest: String,
    val orderNo: String,
    val payType: String
)
