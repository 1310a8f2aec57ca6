/*
 * Holds the decoded pickup-date payload and maps both fields unchanged into the domain model.
 */
package com.garderex.userapp.data.remote.dto

import com.garderex.userapp.domain.model.GroupBuyV1PickupDates
import kotlinx.serialization.Serializable

@Serializable
data class GroupBuyV1PickupDatesDto(
    val serverDate: String,
    val dates: List<String>,
) {
    fun toDomain(): GroupBuyV1PickupDates = GroupBuyV1PickupDates(
        serverDate = serverDate,
        dates = dates,
    )
}
