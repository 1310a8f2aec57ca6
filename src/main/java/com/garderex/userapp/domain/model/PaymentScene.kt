/*
 * Groups the payment method policies offered under one named scene key.
 */
package com.garderex.userapp.domain.model

data class PaymentScene(
    val key: PaymentSceneKey,
    val name: String,
    val methods: List<PaymentMethodPolicy>,
)
