/*
 * Holds a material reservation request for kotlinx serialization, with its bar items and optional
 * fee details.
 */
package com.garderex.userapp.data.remote.dto

import kotlinx.serialization.Serializable

/**
 * Fee details default to null when the caller leaves them out.
 */
@Serializable
data class MaterialReservationRequest(
    val metalType: Int,
    val reservationDate: String,
    val reservedWeight: String,
    val remark: String,
    val type: Int,
    val barItems: List<MaterialReservationBarRequest>,
    val expectedFeeDetails: MaterialFeeDetailsDto? = null,
)
