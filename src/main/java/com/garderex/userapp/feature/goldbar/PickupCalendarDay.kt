package com.garderex.userapp.feature.goldbar

/**
 * Both fields are optional, so a default instance has no day and an empty date.
 */
data class PickupCalendarDay(
    val day: Int? = null,
    val date: String = "",
)
