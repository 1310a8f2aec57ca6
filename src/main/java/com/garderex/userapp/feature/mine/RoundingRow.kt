/*
 * Pairs a rounding mode with its expected positive and negative results.
 */
package com.garderex.userapp.feature.mine

import com.garderex.userapp.core.money.DecimalRounding

data class RoundingRow(
    val mode: DecimalRounding,
    val positive: String,
    val negative: String,
)
