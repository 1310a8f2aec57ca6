package com.garderex.userapp.data.remote.dto

import com.garderex.userapp.domain.model.GroupBuyV1Tracking
import com.garderex.userapp.domain.model.GroupBuyV1TrackingEvent
import kotlinx.serialization.Serializable

@Serializable
data class GroupBuyV1TrackingDto(
    val name: String,
    val trackingNumber: String,
    val events: List<GroupBuyV1TrackingEventDto>,
) {
    /**
     * Each event DTO is mapped inline into a domain event, keeping list order.
     */
    fun toDomain() = GroupBuyV1Tracking(
        name = name,
        trackingNumber = trackingNumber,
        events = events.map { GroupBuyV1TrackingEvent(time = it.time, text = it.text) },
    )
}
