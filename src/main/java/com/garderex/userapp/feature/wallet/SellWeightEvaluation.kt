/*
 * Holds a parsed sell weight, any validation issue, and the estimated amount.
 */
package com.garderex.userapp.feature.wallet

data class SellWeightEvaluation(
    val weight: Double?,
    val issue: SellWeightIssue?,
    val estimatedAmount: Double
)
