/*
 * Defaults keep deduction disabled, whole counts only, a minimum count of 100 and a 0.01 rate.
 */
package com.garderex.userapp.domain.model

data class IntegralDeductionConfig(
    val enabled: Boolean = false,
    val integerOnly: Boolean = true,
    val minCount: Int = 100,
    val maxPerOrder: Int = 0,
    val rate: Double = 0.01
)
