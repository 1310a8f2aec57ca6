/*
 * Formats epoch milliseconds as a UTC+8 label: time only for today, month-day plus time within the
 * same year, and the full date otherwise.
 */
package com.garderex.userapp.feature.message

import com.garderex.userapp.core.util.currentTimeMillis
import kotlin.time.Instant

fun customerConversationTime(timestamp: Long): String {
    // Non-positive values, and values whose eight-hour shift would overflow Long, give an empty
    // string.
    if (timestamp <= 0L || timestamp > Long.MAX_VALUE - 8 * 60 * 60 * 1000L) return ""
    return runCatching {
        // Shift by UTC+8 so the ISO string reads as Beijing local time.
        val target = Instant.fromEpochMilliseconds(timestamp + 8 * 60 * 60 * 1000L).toString()
        val now = Instant.fromEpochMilliseconds(currentTimeMillis() + 8 * 60 * 60 * 1000L).toString()
        val targetDate = target.substringBefore('T')
        val nowDate = now.substringBefore('T')
        // For example, "2024-03-05T14:07:09Z" gives "14:07", and "03-05 14:07" on another day of
        // 2024.
        val time = target.substringAfter('T').take(5)
        when {
            targetDate == nowDate -> time
            targetDate.take(4) == nowDate.take(4) -> "${targetDate.drop(5)} $time"
            else -> "$targetDate $time"
        }
    }.getOrDefault("")
}
