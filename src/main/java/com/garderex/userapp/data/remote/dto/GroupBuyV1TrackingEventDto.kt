/*
 * One tracking event: time and text stay plain strings, and time is never parsed.
 */
package com.garderex.userapp.data.remote.dto

import kotlinx.serialization.Serializable

@Serializable
data class GroupBuyV1TrackingEventDto(
    val time: String,
    val text: String,
)
