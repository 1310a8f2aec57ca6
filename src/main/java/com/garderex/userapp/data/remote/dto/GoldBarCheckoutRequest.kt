/*
 * Serializable checkout request body in which every field but three is nullable.
 */
package com.garderex.userapp.data.remote.dto

import kotlinx.serialization.Serializable

@Serializable
data class GoldBarCheckoutRequest(
    val clientRequestId: String,
    val productId: Long?,
    val quantity: Int?,
    val cartIds: List<Long>?,
    val deliveryType: Int,
    val expressType: Int?,
    val payType: String,
    val integralDeductionCount: Int? = null
)
