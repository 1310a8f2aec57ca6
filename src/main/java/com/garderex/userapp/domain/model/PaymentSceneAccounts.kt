package com.garderex.userapp.domain.model

/** 某支付场景下各支付方式的收款账户信息。 */
data class PaymentSceneAccounts(
    val sceneKey: PaymentSceneKey,
    val methods: List<PaymentSceneAccount>,
)
