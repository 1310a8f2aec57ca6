/*
 * Holds deduction preview figures, with money amounts as strings and counts as integers; every
 * field has a default.
 */
package com.garderex.userapp.domain.model

data class IntegralDeductionPreview(
    val enabled: Boolean? = null,
    val availableIntegral: Int = 0,
    val maxUsableIntegral: Int = 0,
    val deductionAmount: String = "0.00",
    val payableAfter: String = "",
    val tips: String = "",
    val unavailableReason: String = "",
    val selectedCount: Int = 0
)
