/*
 * Converts live rooms' epoch-second times into UTC+8 calendar fields for month grouping and
 * display text; liveActivityDateTime shifts by eight hours, floor-splits into days and seconds,
 * then calls civilFromEpochDay.
 */
package com.garderex.userapp.feature.live

import com.garderex.userapp.domain.model.LiveRoom

/**
 * Drops rooms with neither time set, orders newest first by end time or else start, and keys
 * months by start time or else end.
 */
internal fun groupLiveActivityRecords(rooms: List<LiveRoom>): List<LiveActivityMonth> = rooms
    .filter { it.endTime > 0 || it.startTime > 0 }
    .sortedByDescending { it.endTime.takeIf { endTime -> endTime > 0 } ?: it.startTime }
    .groupBy { liveActivityDateTime(it.startTime.takeIf { startTime -> startTime > 0 } ?: it.endTime).let { time -> time.year to time.month } }
    .map { (period, monthRooms) -> LiveActivityMonth(period.first, period.second, monthRooms) }

/**
 * Non-positive seconds give 时间待定; otherwise hour and minute are zero-padded.
 */
internal fun formatLiveActivityTime(epochSeconds: Long): String =
    if (epochSeconds <= 0) {
        "时间待定"
    } else {
        val time = liveActivityDateTime(epochSeconds)
        "${time.month}月${time.day}日 ${time.hour.toString().padStart(2, '0')}:${time.minute.toString().padStart(2, '0')}"
    }

// Interprets the epoch seconds in UTC+8.
internal fun liveActivityDateTime(epochSeconds: Long): LiveActivityDateTime {
    val localSeconds = epochSeconds + 8 * 3_600
    // floorDiv keeps secondsOfDay non-negative: localSeconds -1 gives day -1 and 86_399 seconds,
    // read as 23:59.
    val days = localSeconds.floorDiv(86_400)
    val secondsOfDay = localSeconds - days * 86_400
    val (year, month, day) = civilFromEpochDay(days)
    return LiveActivityDateTime(
        year = year,
        month = month,
        day = day,
        hour = (secondsOfDay / 3_600).toInt(),
        minute = ((secondsOfDay % 3_600) / 60).toInt(),
    )
}

private fun Long.floorDiv(divisor: Long): Long {
    val quotient = this / divisor
    return if (this < 0 && this % divisor != 0L) quotient - 1 else quotient
}

// Converts days since 1970-01-01 into a proleptic Gregorian (year, month, day).
private fun civilFromEpochDay(epochDay: Long): Triple<Int, Int, Int> {
    val z = epochDay + 719_468
    val era = (if (z >= 0) z else z - 146_096) / 146_097
    val dayOfEra = z - era * 146_097
    val yearOfEra = (dayOfEra - dayOfEra / 1_460 + dayOfEra / 36_524 - dayOfEra / 146_096) / 365
    val year = yearOfEra + era * 400
    val dayOfYear = dayOfEra - (365 * yearOfEra + yearOfEra / 4 - yearOfEra / 100)
    // For epochDay 0: z 719_468, era 4, dayOfEra 135_080, yearOfEra 369, dayOfYear 306, monthStart
    // 10, day 1, month 1, and January lifts 1969 to 1970.
    val monthStart = (5 * dayOfYear + 2) / 153
    val day = dayOfYear - (153 * monthStart + 2) / 5 + 1
    val month = monthStart + if (monthStart < 10) 3 else -9
    return Triple((year + if (month <= 2) 1 else 0).toInt(), month.toInt(), day.toInt())
}
