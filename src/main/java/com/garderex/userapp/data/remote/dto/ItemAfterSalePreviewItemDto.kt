/*
 * Models one product line of an after-sale preview for kotlinx.serialization decoding, with its
 * quantity counts and refund estimates.
 */
package com.garderex.userapp.data.remote.dto

import com.garderex.userapp.core.network.FlexibleStringOrNullSerializer
import kotlinx.serialization.Serializable

/**
 * Every property has a default, so a field missing from the JSON decodes to zero, an empty string
 * or null instead of failing. The amount and weight fields stay nullable strings and decode
 * through FlexibleStringOrNullSerializer.
 */
@Serializable
data class ItemAfterSalePreviewItemDto(
    val orderInfoId: Long = 0,
    val productId: Long = 0,
    val productName: String = "",
    val image: String = "",
    val sku: String = "",
    val payNum: Int = 0,
    val availableQty: Int = 0,
    val pendingQty: Int = 0,
    val waitReceiptQty: Int = 0,
    val processingQty: Int = 0,
    val successQty: Int = 0,
    @Serializable(with = FlexibleStringOrNullSerializer::class)
    val lineRefundableAmount: String? = null,
    val lineRefundableIntegral: Int? = null,
    @Serializable(with = FlexibleStringOrNullSerializer::class)
    val estimatedRefundAmount: String? = null,
    val estimatedRefundIntegral: Int = 0,
    @Serializable(with = FlexibleStringOrNullSerializer::class)
    val estimatedReturnWeight: String? = null,
)
