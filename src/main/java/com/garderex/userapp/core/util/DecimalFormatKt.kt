/*
 * Two-decimal formatting built from a rounded whole-number count of cents.
 */
@file:JvmName("DecimalFormatKt")

package com.garderex.userapp.core.util

/** Formats a value to exactly 2 decimal places using integer arithmetic on the rounded cent
 *  count; ties at the cent level round to even.
 */
fun formatDecimal2(value: Double): String {
    // For example, 0.0625 gives 6.25 cents, which rounds to even 6 and prints as 0.06 once the
    // fraction is padded.
    val cents = kotlin.math.round(value * 100).toLong()
    // Sign is emitted once so negative values do not repeat it in the fraction part
    val sign = if (cents < 0) "-" else ""
    val absCents = kotlin.math.abs(cents)
    val intPart = absCents / 100
    val frac = absCents % 100
    return "$sign$intPart.${frac.toString().padStart(2, '0')}"
}
