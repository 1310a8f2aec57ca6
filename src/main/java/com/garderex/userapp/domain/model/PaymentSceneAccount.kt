package com.garderex.userapp.domain.model

/** 该场景下某一支付方式的收款账户信息。 */
data class PaymentSceneAccount(
    val method: PaymentMethodCode,
    val accountRef: String,
    val username: String,
    val account: String,
    val cardNumber: String,
    val bankName: String,
    val transferCode: String,
)
