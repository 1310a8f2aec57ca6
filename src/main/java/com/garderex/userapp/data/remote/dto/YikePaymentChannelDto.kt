/*
 * Holds one payment channel entry decoded with kotlinx.serialization; every field is nullable, and
 * only feeRatePercent goes through a custom serializer.
 */
package com.garderex.userapp.data.remote.dto

import com.garderex.userapp.core.network.FlexibleStringOrNullSerializer
import kotlinx.serialization.Serializable

/**
 * Keep the null defaults, because kotlinx.serialization rejects a payload that omits a key whose
 * property has no default.
 */
@Serializable
data class YikePaymentChannelDto(
    val paymentMethod: String? = null,
    val displayName: String? = null,
    val appType: String? = null,
    val available: Boolean? = null,
    val payerReady: Boolean? = null,
    val orderCreatable: Boolean? = null,
    val orderScopedCreatable: Boolean? = null,
    val reasonCode: String? = null,
    @Serializable(with = FlexibleStringOrNullSerializer::class)
    val feeRatePercent: String? = null,
    val expireMinutes: Int? = null
)
