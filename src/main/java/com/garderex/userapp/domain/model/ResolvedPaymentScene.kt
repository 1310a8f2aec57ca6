/*
 * Pairs an optional payment scene with its method policies; both the scene and the default method
 * may be null.
 */
package com.garderex.userapp.domain.model

data class ResolvedPaymentScene(
    val configured: Boolean,
    val scene: PaymentScene?,
    val methods: List<PaymentMethodPolicy>,
    val defaultMethod: PaymentMethodPolicy?,
)
