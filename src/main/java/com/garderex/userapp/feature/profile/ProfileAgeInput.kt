/*
 * Prepares age text for a profile field, capped at 150.
 */
package com.garderex.userapp.feature.profile

import kotlin.text.toIntOrNull

/**
 * A null age or one outside 1..150 shows as 18.
 */
fun initialProfileAge(age: Int?): String =
    (age?.takeIf { it in 1..150 } ?: 18).toString()

fun normalizeProfileAgeInput(input: String): String {
    // Non-digits are dropped: "4a2" gives "42" and "999" gives "150".
    val digits = input.filter { it in '0'..'9' }
    if (digits.isEmpty()) return ""
    // Too many digits to parse means the value is over the cap anyway
    return (digits.toIntOrNull() ?: 150).coerceAtMost(150).toString()
}
