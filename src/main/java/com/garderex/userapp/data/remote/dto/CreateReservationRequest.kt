package com.garderex.userapp.data.remote.dto

import kotlinx.serialization.Serializable

/**
 * 创建预约请求
 */
@Serializable
data class CreateReservationRequest(
    val orderNo: String,
    val reservationDate: String,
    val contactPhone: String? = null
)
