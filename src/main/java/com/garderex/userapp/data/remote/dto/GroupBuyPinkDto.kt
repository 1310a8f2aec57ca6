/*
 * Holds one remote record of id, weight, wage, price and delivery fields, read from and written to
 * serialized form by kotlinx.serialization.
 */
package com.garderex.userapp.data.remote.dto

import com.garderex.userapp.core.network.FlexibleLongOrNullSerializer
import com.garderex.userapp.core.network.FlexibleStringOrNullSerializer
import kotlinx.serialization.Serializable

/**
 * Every property is nullable with a null default, so a key absent from the input decodes to null.
 * Properties marked with a custom serializer are read through it, while actualWeights, expressWay,
 * expressAddress, trackingNumber and payType use the standard String or Int serializers.
 */
@Serializable
data class GroupBuyPinkDto(
    @Serializable(with = FlexibleLongOrNullSerializer::class)
    val id: Long? = null,
    @Serializable(with = FlexibleStringOrNullSerializer::class)
    val defaultWeight: String? = null,
    @Serializable(with = FlexibleStringOrNullSerializer::class)
    val actualWeight: String? = null,
    val actualWeights: String? = null,
    @Serializable(with = FlexibleStringOrNullSerializer::class)
    val wage: String? = null,
    @Serializable(with = FlexibleStringOrNullSerializer::class)
    val totalWage: String? = null,
    @Serializable(with = FlexibleStringOrNullSerializer::class)
    val totalPrice: String? = null,
    @Serializable(with = FlexibleStringOrNullSerializer::class)
    val expressFee: String? = null,
    val expressWay: Int? = null,
    val expressAddress: String? = null,
    val trackingNumber: String? = null,
    val payType: String? = null
)
