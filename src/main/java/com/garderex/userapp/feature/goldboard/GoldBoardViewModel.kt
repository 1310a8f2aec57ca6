/*
 * Formats epoch milliseconds as "yyyy-MM-dd HH:mm:ss" at a fixed UTC+8 using only integer
 * arithmetic. The day count becomes a date through a year that starts in March, so a leap day
 * falls at the end of that year.
 */
package com.garderex.userapp.feature.goldboard

fun formatGoldBoardTimestamp(epochMs: Long): String {
    // Shift to UTC+8 before splitting into date and time of day
    val totalSeconds = (epochMs / 1_000) + 8 * 3_600
    val days = totalSeconds / 86_400
    val secondOfDay = totalSeconds % 86_400
    val hour = (secondOfDay / 3_600).toInt()
    val minute = ((secondOfDay % 3_600) / 60).toInt()
    val second = (secondOfDay % 60).toInt()

    // Convert days since the epoch to a civil (Gregorian) year, month and day
    val z = days + 719_468
    val era = z / 146_097
    val dayOfEra = z - era * 146_097
    val yearOfEra = (
        dayOfEra - dayOfEra / 1_460 + dayOfEra / 36_524 - dayOfEra / 146_096
        ) / 365
    val year = yearOfEra + era * 400
    val dayOfYear = dayOfEra - (365 * yearOfEra + yearOfEra / 4 - yearOfEra / 100)
    val month = (5 * dayOfYear + 2) / 153
    val day = dayOfYear - (153 * month + 2) / 5 + 1
    // For epochMs 0, days is 0, dayOfYear is 306 and month is 10 (March-based), with day 1. That
    // gives normalizedMonth 1 and civilYear 1970, so the result is 1970-01-01 08:00:00.
    val normalizedMonth = month + if (month < 10) 3 else -9
    val civilYear = if (normalizedMonth <= 2) year + 1 else year

    return "${civilYear.pad4()}-${normalizedMonth.pad2()}-${day.pad2()} ${hour.pad2()}:${minute.pad2()}:${second.pad2()}"
}

private fun Number.pad2(): String = toLong().toString().padStart(2, '0')

private fun Number.pad4(): String = toLong().toString().padStart(4, '0')
