/*
 * Turns the configured daily consultation intervals into a Beijing-time label and notes when the
 * given time falls outside all of them.
 */
package com.garderex.userapp.domain.repository

data class ConsultationHours(
    val configured: Boolean,
    val allDay: Boolean,
    val intervals: List<ConsultationInterval>,
    val serverTime: Long,
) {
    fun displayText(now: Long = serverTime): String {
        if (!configured) return ""
        if (allDay) return "咨询时间：全天（北京时间）"
        // Shifts epoch millis by eight hours and keeps the minutes past midnight: now = 0 gives
        // 480, which is 08:00, and each interval's end minute is excluded.
        val minutes = ((now + 8 * 3_600_000L) / 60_000L % 1440L).toInt()
        val available = intervals.any { minutes in it.start.minutes()..<it.end.minutes() }
        return "咨询时间：${intervals.joinToString("、") { "${it.start}-${it.end}" }}（北京时间）${if (available) "" else "，当前非咨询时间，可留言"}"
    }
    private fun String.minutes(): Int = take(2).toInt() * 60 + takeLast(2).toInt()
}

/** One daily consultation window, "HH:mm" to "HH:mm" in Beijing time; the end minute is excluded. */
data class ConsultationInterval(
    val start: String,
    val end: String,
)
