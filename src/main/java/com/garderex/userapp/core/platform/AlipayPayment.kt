/*
 * Launches Alipay checkout through PayTask and turns its outcome into an AlipayResult. A blank
 * order or a missing Activity fails before the SDK is reached.
 */
package com.garderex.userapp.core.platform

import android.app.Activity

import com.alipay.sdk.app.PayTask
import com.garderex.userapp.core.util.toSafeUserMessage

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * 统一支付宝支付入口。
 */
open class AlipayPayment {

    /**
     * 拉起支付宝支付。
     * @param orderInfo 支付宝订单信息字符串
     * @return 统一的 [AlipayResult]，覆盖支付宝 resultStatus 码转换
     */
    open suspend fun pay(orderInfo: String): AlipayResult {
        if (orderInfo.isBlank()) {
            return AlipayResult.Failure("invalid_order", "支付订单信息为空")
        }
        // The Activity comes from AndroidAlipayPaymentBridge.activityProvider; if the provider or
        // its result is null, pay returns no_activity.
        val activity: Activity? = AndroidAlipayPaymentBridge.activityProvider?.invoke()
        if (activity != null) {
            // The SDK call runs on the IO dispatcher, not on the caller's thread. Missing map keys
            // read as empty strings, and any exception becomes an exception Failure.
            return withContext(Dispatchers.IO) {
                try {
                    val task = PayTask(activity)
                    val resultMap = task.payV2(orderInfo, true)
                    val resultStatus = resultMap["resultStatus"].orEmpty()
                    val memo = resultMap["memo"].orEmpty()
                    mapAlipayResultStatus(resultStatus, memo)
                } catch (e: Exception) {
                    AlipayResult.Failure("exception", e.message.toSafeUserMessage("支付异常"))
                }
            }
        }
        return AlipayResult.Failure("no_activity", "无法获取 Activity 上下文，支付宝支付未初始化")
    }
}
