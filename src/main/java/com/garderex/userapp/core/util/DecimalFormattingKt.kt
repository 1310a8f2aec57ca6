/*
 * Fixed-point formatting for any digit count from 0 to 6, building the string from a scaled and
 * rounded Long.
 */
@file:JvmName("DecimalFormattingKt")

package com.garderex.userapp.core.util

import kotlin.math.abs
import kotlin.math.roundToLong

/**
 * Formats [value] with exactly [fractionDigits] fraction digits (0-6) using integer arithmetic,
 * so large magnitudes never switch to exponent notation. The value is rounded to an integer count
 * of 10^-[fractionDigits] increments with [roundToLong] (ties toward positive infinity), and the
 * integer and fraction parts are derived from that. Non-finite values are returned as
 * [Double.toString].
 */
fun formatFixed(value: Double, fractionDigits: Int): String {
    require(fractionDigits in 0..6) { "fractionDigits must be between 0 and 6" }
    if (!value.isFinite()) return value.toString()
    var factor = 1L
    // The factor is 10^fractionDigits, so it is at most 1,000,000.
    repeat(fractionDigits) { factor *= 10L }
    val rounded = (value * factor).roundToLong()
    // The sign comes from the rounded value, so -0.05 at one digit rounds -0.5 up to 0 and prints
    // 0.0 with no minus sign.
    val sign = if (rounded < 0L) "-" else ""
    val magnitude = abs(rounded)
    val integerPart = magnitude / factor
    if (fractionDigits == 0) return "$sign$integerPart"
    val fraction = magnitude % factor
    // Padding keeps leading zeros: 7.0625 at four digits gives fraction 625, printed as 0625.
    val fracDigits = fraction.toString().padStart(fractionDigits, '0')
    return "$sign$integerPart.$fracDigits"
}
