/*
 * Describes one payment method's display name, availability and readiness flags, plus optional
 * reason code, fee rate text and expiry minutes.
 */
package com.garderex.userapp.domain.model

data class YikePaymentChannel(
    val paymentMethod: YikePaymentMethod,
    val displayName: String,
    val available: Boolean,
    val payerReady: Boolean,
    val orderCreatable: Boolean,
    val orderScopedCreatable: Boolean,
    val reasonCode: String?,
    val feeRatePercent: String?,
    val expireMinutes: Int?
)
