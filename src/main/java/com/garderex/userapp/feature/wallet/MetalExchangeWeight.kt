/*
 * Helpers for the exchange weight stepper. A step is clamped at zero and, when increasing, at the
 * account weight; the remaining weight is clamped at zero and rounded to four decimals.
 */
package com.garderex.userapp.feature.wallet

import com.garderex.userapp.core.util.formatFixed

/** 根据当前克重和步长计算新的目标克重，增加时不超过账户克重。 */
internal fun adjustMetalExchangeWeight(current: Double, step: Double, accountWeight: Double): String {
    var next = (current + step).coerceAtLeast(0.0)
    if (step > 0.0) {
        val available = accountWeight.coerceAtLeast(0.0)
        // If rounding to three decimals goes above the balance, one 0.001 step is removed.
        val max = formatFixed(available, 3).toDouble().let { rounded ->
            if (rounded > available) rounded - 0.001 else rounded
        }
        next = next.coerceAtMost(max)
    }
    return formatFixed(next, 3).trimEnd('0').trimEnd('.')
}

internal fun remainingMetalExchangeWeight(total: Double, selected: Double): Double =
    formatFixed((total - selected).coerceAtLeast(0.0), 4).toDouble()
