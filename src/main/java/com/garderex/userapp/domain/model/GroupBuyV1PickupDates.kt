package com.garderex.userapp.domain.model

/** Self-pickup dates together with the server's current date. */
data class GroupBuyV1PickupDates(
    val serverDate: String,
    val dates: List<String>,
)
