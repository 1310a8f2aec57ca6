/*
 * Serializable request body that creates a flash-sale order from a pre-order number.
 */
package com.garderex.userapp.data.remote.dto

import kotlinx.serialization.Serializable

/**
 * Only preOrderNo must be given; other fields default to zero or empty.
 */
@Serializable
data class FlashSaleOrderCreateRequest(
    val preOrderNo: String,
    val mallType: Int = 0,
    val payType: String = "",
    val payChannel: String = "",
    val mark: String = "",
)
