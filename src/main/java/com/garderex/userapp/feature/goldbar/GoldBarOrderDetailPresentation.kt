/*
 * Formats an order amount as text with exactly two decimals, or a dash for NaN and infinities.
 */
package com.garderex.userapp.feature.goldbar

import com.ionspin.kotlin.bignum.decimal.BigDecimal
import com.ionspin.kotlin.bignum.decimal.RoundingMode

fun formatGoldOrderMoney(value: Double): String {
    if (!value.isFinite()) return "-"
    // Parsing the shortest decimal string rather than the binary double keeps 2.675 as 2.675, so
    // half-away rounding gives 2.68.
    return BigDecimal.parseString(value.toString())
        .roundToDigitPositionAfterDecimalPoint(2, RoundingMode.ROUND_HALF_AWAY_FROM_ZERO)
        .toStringExpanded()
        .let { plain ->
            val whole = plain.substringBefore('.')
            // Pads a missing or one-digit fraction, so 3.0 becomes 3.00 and 2.5 becomes 2.50.
            val fraction = plain.substringAfter('.', "").padEnd(2, '0')
            "$whole.$fraction"
        }
}
