/*
 * Holds one withdrawal order as decoded from JSON by kotlinx.serialization; weight, status,
 * createdAt, realTimePrice and reservationId go through the custom serializers named on their
 * types.
 */
package com.garderex.userapp.data.remote.dto

import com.garderex.userapp.core.network.FlexibleLongOrNullSerializer
import com.garderex.userapp.core.network.FlexibleStringOrNullSerializer
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Every property defaults to null, so a JSON object that omits any key still decodes.
 */
@Serializable
data class WithdrawOrderDto(
    val id: Long? = null,
    val orderNo: String? = null,
    val metalType: Int? = null,
    @SerialName("plateWeight")
    val weight: @Serializable(with = FlexibleStringOrNullSerializer::class) String? = null,
    val deliveryType: Int? = null,
    val status: @Serializable(with = FlexibleStringOrNullSerializer::class) String? = null,
    @SerialName("createTime")
    val createdAt: @Serializable(with = FlexibleStringOrNullSerializer::class) String? = null,
    val realTimePrice: @Serializable(with = FlexibleStringOrNullSerializer::class) String? = null,
    val expressNo: String? = null,
    val reservationId: @Serializable(with = FlexibleLongOrNullSerializer::class) Long? = null,
    val pickupCode: String? = null,
    val receiverName: String? = null,
    val receiverPhone: String? = null
)
