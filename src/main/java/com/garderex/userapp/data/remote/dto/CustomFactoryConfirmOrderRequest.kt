/*
 * Serializable payload of ids, express type and pay type; only integralDeductionCount may be
 * omitted, and it then defaults to 0.
 */
package com.garderex.userapp.data.remote.dto

import kotlinx.serialization.Serializable

@Serializable
data class CustomFactoryConfirmOrderRequest(
    val orderId: Long,
    val addressId: Long,
    val expressType: Int,
    val payType: String,
    val integralDeductionCount: Int = 0
)
