/*
 * Maps one tracking event, whose fields arrive under several alternative names, into a
 * LogisticsEvent. For each field it takes the first non-null alternative, and it turns the time
 * text into epoch millis, using 0 when the time is missing or cannot be parsed.
 */
package com.garderex.userapp.data.remote.dto

import com.garderex.userapp.core.network.FlexibleStringOrNullSerializer
import com.garderex.userapp.core.platform.parseAbsoluteIsoTimeMillis
import com.garderex.userapp.domain.model.LogisticsEvent
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class LogisticsEventDto(
    @Serializable(with = FlexibleStringOrNullSerializer::class)
    val time: String? = null,
    @Serializable(with = FlexibleStringOrNullSerializer::class)
    val context: String? = null,
    val ftime: String? = null,
    val desc: String? = null,
    val location: String? = null,
    val areaName: String? = null,
    @SerialName("area_name") val areaNameSnake: String? = null
) {
    fun toDomain(): LogisticsEvent {
        // A null context falls back to desc, and the description is empty when both are null.
        val desc = context ?: desc ?: ""
        val raw = time ?: ftime
        val timeMs = parseTimestampOrZero(raw)
        // A location is preferred over either area name. A blank result becomes null below.
        val place = location ?: areaName ?: areaNameSnake
        return LogisticsEvent(
            timestamp = timeMs,
            description = desc,
            location = place?.takeIf { it.isNotBlank() },
            displayTime = time ?: ftime ?: ""
        )
    }

    /**
     * Numeric values below 1e12 are taken as epoch seconds, larger ones as millis;
     * anything else is parsed as a local date-time in UTC+8.
     */
    private fun parseTimestampOrZero(raw: String?): Long {
        if (raw.isNullOrBlank()) return 0L
        val numeric = raw.toLongOrNull()
        if (numeric != null) {
            // For example, "1700000000" becomes 1700000000000 ms, while a 13-digit value passes
            // through unchanged.
            return if (numeric < 1_000_000_000_000L) {
                numeric * 1000L
            } else {
                numeric
            }
        }
        // A 16-character "yyyy-MM-dd HH:mm" value gains a T and ":00" seconds before the offset is
        // appended. A failed parse gives 0.
        return parseAbsoluteIsoTimeMillis(raw.trim().replace(' ', 'T')
            .let { if (it.length == 16) "$it:00" else it } + "+08:00")
            ?: 0L
    }
}
