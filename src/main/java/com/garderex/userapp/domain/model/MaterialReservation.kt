/*
 * Immutable record of one material reservation, with dates, weight and fees kept as strings and
 * metal type and status as integer codes; fee and pickup fields are optional.
 */
package com.garderex.userapp.domain.model

data class MaterialReservation(
    val id: Long,
    val reservationDate: String,
    val metalType: Int,
    val reservedWeight: String,
    val status: Int,
    val orderNo: String?,
    val remark: String,
    val createdAt: String = "",
    val serviceFee: String? = null,
    val feeDetails: MaterialFeeDetails? = null,
    val feeConfirmationRequired: Boolean = false,
    val pickupAction: String = "",
    val pickupBlockedReason: String = ""
)
