/*
 * Request body reporting a paid order in a live room, serialized with snake_case JSON keys.
 */
package com.garderex.userapp.data.remote.dto

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Callers may leave out roomSessionId and source because both have defaults.
 */
@Serializable
data class LiveOrderPaidRequestDto(
    @SerialName("room_id") val roomId: Long,
    @SerialName("room_session_id") val roomSessionId: Long? = null,
    @SerialName("order_type") val orderType: Int,
    @SerialName("order_no") val orderNo: String,
    val source: String = "kmp_app",
)
