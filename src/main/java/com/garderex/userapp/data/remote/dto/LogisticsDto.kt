/*
 * Normalizes a tracking response whose fields may appear under several alternative names into a
 * LogisticsInfo, picking the first available carrier, number and event list, then sorting events
 * newest first.
 */
package com.garderex.userapp.data.remote.dto

import com.garderex.userapp.core.network.FlexibleStringOrNullSerializer
import com.garderex.userapp.domain.model.LogisticsInfo
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class LogisticsDto(
    @Serializable(with = FlexibleStringOrNullSerializer::class)
    val status: String? = null,
    val nu: String? = null,
    val data: List<LogisticsEventDto> = emptyList(),
    @SerialName("exp_code") val expCode: String? = null,
    val expCode2: String? = null,
    @SerialName("exp_name") val expName: String? = null,
    val expName2: String? = null,
    val number: String? = null,
    @SerialName("express_no") val expressNo: String? = null,
    @SerialName("deliver_list") val deliverList: List<LogisticsEventDto> = emptyList(),
    val list: List<LogisticsEventDto> = emptyList(),
    val result: LogisticsResultDto? = null,
) {
    fun toDomain(
        carrierName: String = "",
        requestedTrackingNo: String = "",
    ): LogisticsInfo {
        // A non-blank caller value wins; otherwise these fields are tried in order, defaulting to
        // an empty string.
        val resolvedCarrierName = carrierName.ifBlank {
            expName ?: expName2 ?: result?.company?.name ?: ""
        }
        val resolvedTrackingNo = requestedTrackingNo.ifBlank {
            nu ?: number ?: expressNo ?: result?.number ?: ""
        }
        // Only the first non-empty list is used: with data empty and deliverList holding two
        // events, just those two are kept.
        val eventList = when {
            data.isNotEmpty() -> data
            deliverList.isNotEmpty() -> deliverList
            list.isNotEmpty() -> list
            else -> result?.list ?: emptyList()
        }
        // Newest first, so status below is the latest event's description, or null when no events
        // exist.
        val events = eventList.map { it.toDomain() }.sortedByDescending { it.timestamp }

        return LogisticsInfo(
            carrier = resolvedCarrierName,
            trackingNo = resolvedTrackingNo,
            latestEvent = events.firstOrNull()?.description,
            events = events,
            isAvailable = events.isNotEmpty(),
        )
    }
}
