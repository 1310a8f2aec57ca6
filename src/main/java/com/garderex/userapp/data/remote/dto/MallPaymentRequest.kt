/*
 * Serializable mall payment request: orderNo, payChannel and payType must be given, while the
 * numeric fields default to zero.
 */
package com.garderex.userapp.data.remote.dto

import kotlinx.serialization.Serializable

@Serializable
data class MallPaymentRequest(
    val mallType: Int = 0,
    val orderNo: String,
    val payChannel: String,
    val payType: String,
    val integralDeductionCount: Int = 0,
    val scene: Int = 0,
)
