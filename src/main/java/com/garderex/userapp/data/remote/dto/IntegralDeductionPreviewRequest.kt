/*
 * Request body for previewing an integral deduction from an order's scene, business id and pricing
 * inputs; only scene and bizId lack defaults.
 */
package com.garderex.userapp.data.remote.dto

import kotlinx.serialization.Serializable

/**
 * With kotlinx.serialization, fields still at their defaults are left out of the JSON unless the
 * Json instance sets encodeDefaults.
 */
@Serializable
data class IntegralDeductionPreviewRequest(
    val scene: String,
    val bizId: String,
    val couponId: Long = 0,
    val addressId: Long = 0,
    val baseAmount: Double = 0.0,
    val payableBefore: Double = 0.0,
    val couponAmount: Double = 0.0,
    val integralDeductionCount: Int = 0,
    val expressType: Int = 1,
    val freightFee: Double = 0.0,
    val metalType: Int? = null
)
