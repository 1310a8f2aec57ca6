/*
 * Holds a remote deduction preview decoded with kotlinx.serialization, carrying counts as integers
 * and the four money amounts as strings read through FlexibleStringOrNullSerializer instead of the
 * default string serializer.
 */
package com.garderex.userapp.data.remote.dto

import com.garderex.userapp.core.network.FlexibleStringOrNullSerializer
import kotlinx.serialization.Serializable

/**
 * Every property defaults to null, so a payload missing any key still decodes, and callers must
 * handle null for each field, including similar pairs like payableAfter and payableAfterDeduction.
 */
@Serializable
data class IntegralDeductionPreviewDto(
    val enabled: Boolean? = null,
    val availableIntegral: Int? = null,
    val maxDeductionCount: Int? = null,
    val maxUsableIntegral: Int? = null,
    @Serializable(with = FlexibleStringOrNullSerializer::class)
    val deductionAmount: String? = null,
    @Serializable(with = FlexibleStringOrNullSerializer::class)
    val deductionCashAmount: String? = null,
    @Serializable(with = FlexibleStringOrNullSerializer::class)
    val payableAfter: String? = null,
    @Serializable(with = FlexibleStringOrNullSerializer::class)
    val payableAfterDeduction: String? = null,
    val tips: String? = null,
    val unavailableReason: String? = null,
    val reason: String? = null,
    val selectedDeductionCount: Int? = null,
    val selectedIntegral: Int? = null,
    val integralDeductionCount: Int? = null,
    val requestedIntegralCount: Int? = null,
)
