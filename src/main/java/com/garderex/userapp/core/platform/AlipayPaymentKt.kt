/*
 * Maps Alipay resultStatus codes to AlipayResult and builds the Failure for a payment whose
 * outcome is not confirmed.
 */
@file:JvmName("AlipayPaymentKt")

package com.garderex.userapp.core.platform

import com.garderex.userapp.core.util.toSafeUserMessage

const val ALIPAY_RESULT_UNKNOWN_CODE = "result_unknown"

/**
 * 支付宝结果未明时提示用户通过订单确认支付。
 */
fun alipayPaymentResultUnknown(): AlipayResult.Failure {
    return AlipayResult.Failure(
        ALIPAY_RESULT_UNKNOWN_CODE,
        "支付结果未确认，请稍后查询订单",
    )
}

/**
 * 支付宝 `resultStatus` 码到统一结果的映射。
 * 9000 成功；8000 处理中；4000 失败；6001 用户取消；6002 网络异常；其余视为未知失败。
 */
fun mapAlipayResultStatus(resultStatus: String, memo: String): AlipayResult {
    // Unlisted codes keep their raw value as the Failure code, and a blank status becomes unknown.
    // The memo supplies the message, with a default for each code passed to toSafeUserMessage.
    return when (resultStatus) {
        "9000" -> AlipayResult.Success
        "8000" -> AlipayResult.Processing
        "4000" -> AlipayResult.Failure(resultStatus, memo.toSafeUserMessage("支付失败"))
        "6001" -> AlipayResult.Cancelled
        "6002" -> AlipayResult.Failure(resultStatus, memo.toSafeUserMessage("网络连接出错"))
        else -> AlipayResult.Failure(resultStatus.ifBlank { "unknown" }, memo.toSafeUserMessage("未知支付结果"))
    }
}
