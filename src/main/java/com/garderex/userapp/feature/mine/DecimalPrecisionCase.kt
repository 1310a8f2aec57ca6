/*
 * Describes one decimal calculation case: its operands, operation, scale and rounding mode, plus
 * either an expected result or an expected error.
 */
package com.garderex.userapp.feature.mine

import com.garderex.userapp.core.money.DecimalOperation
import com.garderex.userapp.core.money.DecimalRounding

data class DecimalPrecisionCase(
    val title: String,
    val category: String,
    val left: String,
    val right: String = "0",
    val operation: DecimalOperation = DecimalOperation.ROUND,
    val scale: Int = 3,
    val rounding: DecimalRounding = DecimalRounding.HALF_AWAY_FROM_ZERO,
    val expected: String = "",
    val expectedError: String? = null,
) {
    /**
     * Rebuilt on every read from the current fields, so the label always matches the case's
     * inputs.
     */
    val expression: String
        get() = "$left ${operation.label} $right；${scale}位；${rounding.label}"
}
