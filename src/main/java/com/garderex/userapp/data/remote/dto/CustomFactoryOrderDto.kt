/*
 * Holds one custom factory order decoded from a remote JSON response by kotlinx.serialization,
 * with product, quantity, weight, fee, status and shipping fields as plain values and no behavior.
 */
package com.garderex.userapp.data.remote.dto

import com.garderex.userapp.core.network.FlexibleStringOrNullSerializer
import kotlinx.serialization.Serializable

/**
 * Every property has a default, so a key missing from the payload decodes to null, or to 0 for id,
 * instead of failing. Weight and money fields stay strings and are decoded through
 * FlexibleStringOrNullSerializer rather than the default serializer, so nothing here parses them
 * as numbers.
 */
@Serializable
data class CustomFactoryOrderDto(
    val id: Long = 0,
    val orderNo: String? = null,
    val productId: Long? = null,
    val productName: String? = null,
    val productImage: String? = null,
    val process: String? = null,
    val quantity: Int? = null,
    @Serializable(with = FlexibleStringOrNullSerializer::class) val weight: String? = null,
    @Serializable(with = FlexibleStringOrNullSerializer::class) val weightValue: String? = null,
    @Serializable(with = FlexibleStringOrNullSerializer::class) val actualWeight: String? = null,
    @Serializable(with = FlexibleStringOrNullSerializer::class) val processFee: String? = null,
    @Serializable(with = FlexibleStringOrNullSerializer::class) val actualProcessFee: String? = null,
    @Serializable(with = FlexibleStringOrNullSerializer::class) val materialFee: String? = null,
    @Serializable(with = FlexibleStringOrNullSerializer::class) val totalAmount: String? = null,
    @Serializable(with = FlexibleStringOrNullSerializer::class) val supplementMaterialWeight: String? = null,
    @Serializable(with = FlexibleStringOrNullSerializer::class) val returnMaterialWeight: String? = null,
    val status: Int? = null,
    val statusDesc: String? = null,
    val expressNo: String? = null,
    val createTime: String? = null
)
