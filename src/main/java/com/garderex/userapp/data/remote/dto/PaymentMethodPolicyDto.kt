/*
 * Carries one payment method's policy as decoded by kotlinx.serialization, with feeRatePercent
 * read through FlexibleStringOrNullSerializer.
 */
package com.garderex.userapp.data.remote.dto

import com.garderex.userapp.core.network.FlexibleStringOrNullSerializer
import kotlinx.serialization.Serializable

/**
 * Absent keys take these defaults, so defaultMethod reads false while every other field reads
 * null.
 */
@Serializable
data class PaymentMethodPolicyDto(
    val code: String? = null,
    val displayName: String? = null,
    val availability: String? = null,
    val enabled: Boolean? = null,
    val defaultMethod: Boolean = false,
    val sort: Int? = null,
    @Serializable(with = FlexibleStringOrNullSerializer::class)
    val feeRatePercent: String? = null,
    val expireMinutes: Int? = null
)
