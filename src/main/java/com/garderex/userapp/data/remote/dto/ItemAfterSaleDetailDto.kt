/*
 * Holds one product line of an item after-sale record as decoded from JSON; every field has a
 * default, so missing keys still decode, and both amounts go through
 * FlexibleStringOrNullSerializer and may stay null.
 */
package com.garderex.userapp.data.remote.dto

import com.garderex.userapp.core.network.FlexibleStringOrNullSerializer
import kotlinx.serialization.Serializable

@Serializable
data class ItemAfterSaleDetailDto(
    val productId: Long = 0L,
    val productName: String = "",
    val image: String = "",
    val sku: String = "",
    val applyQty: Int = 0,
    @Serializable(FlexibleStringOrNullSerializer::class) val refundAmount: String? = null,
    @Serializable(FlexibleStringOrNullSerializer::class) val estimatedRefundAmount: String? = null,
)
