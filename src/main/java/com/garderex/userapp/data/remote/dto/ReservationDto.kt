/*
 * Holds one reservation record decoded by kotlinx.serialization, with its fee breakdown nested as
 * a MaterialFeeDetailsDto.
 */
package com.garderex.userapp.data.remote.dto

import com.garderex.userapp.core.network.FlexibleLongOrNullSerializer
import com.garderex.userapp.core.network.FlexibleStringOrNullSerializer
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Every property has a default, so an absent key gives null, false or an empty string instead of
 * failing decoding. createdAt is read from the createTime key, and id, reservedWeight, createdAt
 * and serviceFee go through the custom serializers named on them.
 */
@Serializable
data class ReservationDto(
    @Serializable(with = FlexibleLongOrNullSerializer::class)
    val id: Long? = null,
    val orderNo: String? = null,
    val reservationDate: String? = null,
    val status: Int? = null,
    val metalType: Int? = null,
    @Serializable(with = FlexibleStringOrNullSerializer::class)
    val reservedWeight: String? = null,
    val remark: String? = null,
    @SerialName("createTime")
    @Serializable(with = FlexibleStringOrNullSerializer::class)
    val createdAt: String? = null,
    @Serializable(with = FlexibleStringOrNullSerializer::class)
    val serviceFee: String? = null,
    val feeDetails: MaterialFeeDetailsDto? = null,
    val feeConfirmationRequired: Boolean = false,
    val pickupAction: String = "",
    val pickupBlockedReason: String = ""
)
