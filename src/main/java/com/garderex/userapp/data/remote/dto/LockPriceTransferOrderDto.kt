/*
 * Holds one lock-price transfer order decoded with kotlinx.serialization; every field has a
 * default, so a missing JSON key decodes to 0 or null instead of failing.
 */
package com.garderex.userapp.data.remote.dto

import com.garderex.userapp.core.network.FlexibleStringOrNullSerializer
import kotlinx.serialization.Serializable

/**
 * lockPrice and totalAmount are decoded by FlexibleStringOrNullSerializer rather than the default
 * String serializer.
 */
@Serializable
data class LockPriceTransferOrderDto(
    val id: Long = 0,
    val orderNo: String? = null,
    val metalType: Int? = null,
    val weight: Double? = null,
    @Serializable(with = FlexibleStringOrNullSerializer::class) val lockPrice: String? = null,
    @Serializable(with = FlexibleStringOrNullSerializer::class) val totalAmount: String? = null,
    val accumulateType: Int? = null,
    val status: Int? = null,
    val createTime: String? = null,
    val expireTime: String? = null,
)
