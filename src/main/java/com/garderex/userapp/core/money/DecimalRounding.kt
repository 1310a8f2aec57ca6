/*
 * Pairs each rounding choice with a display label and the bignum RoundingMode that calculate
 * applies; mode is internal, so outside callers choose by enum.
 */
package com.garderex.userapp.core.money

import com.ionspin.kotlin.bignum.decimal.RoundingMode

enum class DecimalRounding(val label: String, internal val mode: RoundingMode) {
    CEILING("向上取整（趋向正无穷）", RoundingMode.CEILING),
    FLOOR("向下取整（趋向负无穷）", RoundingMode.FLOOR),
    TOWARDS_ZERO("截断（趋向零）", RoundingMode.TOWARDS_ZERO),
    AWAY_FROM_ZERO("远离零", RoundingMode.AWAY_FROM_ZERO),
    HALF_AWAY_FROM_ZERO("四舍五入（中点远离零）", RoundingMode.ROUND_HALF_AWAY_FROM_ZERO),
    HALF_EVEN("银行家舍入（中点取偶）", RoundingMode.ROUND_HALF_TO_EVEN),
}
