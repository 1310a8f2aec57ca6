/*
 * A serializable preview of whether an order can start an after-sale request, with the reason and
 * its items.
 */
package com.garderex.userapp.data.remote.dto

import kotlinx.serialization.Serializable

/**
 * Every field has a default, so a missing canApply decodes as false.
 */
@Serializable
data class ItemAfterSalePreviewDto(
    val orderId: Long = 0,
    val orderNo: String = "",
    val canApply: Boolean = false,
    val cannotApplyReason: String = "",
    val items: List<ItemAfterSalePreviewItemDto> = emptyList(),
)
