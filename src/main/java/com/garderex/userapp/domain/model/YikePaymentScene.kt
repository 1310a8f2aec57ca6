/*
 * Describes one Yike scene: its availability, optional fee rate and expiry, and channels.
 */
package com.garderex.userapp.domain.model

data class YikePaymentScene(
    val key: PaymentSceneKey,
    val name: String,
    val available: Boolean,
    val feeRatePercent: String?,
    val expireMinutes: Int?,
    val channels: List<YikePaymentChannel>,
)
