/*
 * Holds the figures shown after a gold bar payment and derives display values from them: a payment
 * label, a deduction flag and a list status code.
 */
package com.garderex.userapp.feature.goldbar

data class GoldBarPaymentSuccess(
    val orderNo: String,
    val payAmount: Double,
    val orderTime: String,
    val payType: String,
    val deliveryType: Int,
    val transferCode: String = "",
    val integralDeductionCount: Int = 0,
    val integralDeductionAmount: Double = 0.0,
    val actualPayAmount: Double = payAmount,
) {
    val hasIntegralDeduction: Boolean
        get() = integralDeductionCount > 0

    val payTypeLabel: String
        get() = when (payType.trim().lowercase()) {
            "yue" -> "余额支付"
            "wechat", "wxpay", "yike_wechat" -> "微信支付"
            "yike" -> "在线支付"
            "transfer" -> "转账支付"
            else -> "支付宝"
        }

    val orderListStatus: Int?
        get() = when {
            // A "sihu" transfer code takes precedence over deliveryType, so it yields 10 even when
            // deliveryType is 1 or 2.
            transferCode.trim().equals("sihu", ignoreCase = true) -> 10
            deliveryType == 1 -> 1
            deliveryType == 2 -> 5
            else -> null
        }
}
