/*
 * Holds one precision case's actual output string and whether it passed.
 */
package com.garderex.userapp.feature.mine

data class DecimalPrecisionResult(
    val case: DecimalPrecisionCase,
    val actual: String,
    val passed: Boolean,
)
