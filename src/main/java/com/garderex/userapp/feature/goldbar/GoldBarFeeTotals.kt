/*
 * Carries weight as an exact BigDecimal, while the labor and extra fee amounts are held as
 * doubles.
 */
package com.garderex.userapp.feature.goldbar

import com.ionspin.kotlin.bignum.decimal.BigDecimal

data class GoldBarFeeTotals(
    val weight4: BigDecimal,
    val labor4: Double,
    val extra4: Double,
)
