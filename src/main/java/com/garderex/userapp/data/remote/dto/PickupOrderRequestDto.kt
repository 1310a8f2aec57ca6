/*
 * Serializable request body for a pickup order, carrying metal type, plate weight, delivery,
 * payment and fee fields as strings or integer codes.
 */
package com.garderex.userapp.data.remote.dto

import kotlinx.serialization.Serializable

/**
 * With default Json settings, kotlinx serialization omits fields still equal to their defaults, so
 * unset address, express, receiver and fee fields are left out.
 */
@Serializable
data class PickupOrderRequestDto(
    val metalType: Int,
    val plateWeight: String,
    val deliveryType: Int,
    val payType: String,
    val reservationId: String,
    val freightAmount: String,
    val addressId: Long? = null,
    val expressCompany: Int? = null,
    val receiverName: String = "",
    val receiverPhone: String = "",
    val integralDeductionCount: Int = 0,
    val expectedServiceFee: String = "",
    val expectedFeeDetails: MaterialFeeDetailsDto? = null
)
