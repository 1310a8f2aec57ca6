/*
 * Holds one gold-bar order row decoded with kotlinx.serialization; since every field has a
 * default, a missing key yields 0, an empty string or null instead of a decoding error.
 */
package com.garderex.userapp.data.remote.dto

import com.garderex.userapp.core.network.FlexibleStringOrNullSerializer
import kotlinx.serialization.Serializable

/**
 * Status, payAmount and weight are read through FlexibleStringOrNullSerializer and kept as
 * nullable strings, so callers must parse amounts themselves.
 */
@Serializable
data class GoldBarOrderRowDto(
    val id: Long = 0,
    val orderNo: String = "",
    @Serializable(with = FlexibleStringOrNullSerializer::class)
    val status: String? = null,
    val statusName: String? = null,
    val productName: String? = null,
    val productImage: String? = null,
    @Serializable(with = FlexibleStringOrNullSerializer::class)
    val payAmount: String? = null,
    val quantity: Int? = null,
    /** 订单行重量（后端 weight） */
    @Serializable(with = FlexibleStringOrNullSerializer::class)
    val weight: String? = null,
    val createTime: String? = null,
    val invoice: String? = null,
)
