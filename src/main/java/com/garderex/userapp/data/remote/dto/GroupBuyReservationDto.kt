/*
 * Serializable reservation result that keeps pinkOrderId as raw JSON of any shape, null when
 * absent.
 */
package com.garderex.userapp.data.remote.dto

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement

@Serializable
data class GroupBuyReservationDto(
    val pinkOrderId: JsonElement? = null
)
