/*
 * Holds the Activity supplier that AlipayPayment reads.
 */
package com.garderex.userapp.core.platform

import android.app.Activity

/**
 * 提供当前 [Activity] 以调用 PayTask。
 * activityProvider 为 null 或返回 null 时，[AlipayPayment.pay] 返回 Failure。
 */
object AndroidAlipayPaymentBridge {
    /**
     * Volatile makes a provider assigned on one thread visible to pay running on another.
     */
    @Volatile
    var activityProvider: (() -> Activity?)? = null
        private set

    fun setActivityProvider(provider: () -> Activity?) {
        activityProvider = provider
    }
}
