/*
 * Serializable flash-sale payment request where only orderNo is required; the other fields default
 * to Alipay's app channel with no deduction.
 */
package com.garderex.userapp.data.remote.dto

import kotlinx.serialization.Serializable

@Serializable
data class FlashSaleOrderPayRequest(
    val orderNo: String,
    val mallType: Int              = 0,
    val payType: String            = "alipay",
    val payChannel: String         = "appAliPay",
    val scene: Int                 = 0,
    val integralDeductionCount: Int = 0
)
