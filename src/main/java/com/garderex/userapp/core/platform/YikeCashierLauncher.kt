/*
 * Opens the Yike cashier for the chosen payment method and returns whether an external app was
 * launched. WeChat hands the built path to WeChatAuth.launchMiniProgram. Alipay needs the current
 * Activity from AndroidAlipayPaymentBridge.activityProvider, so that provider must be set before
 * calling.
 */
package com.garderex.userapp.core.platform

import android.app.Activity
import android.content.Intent
import android.net.Uri

import com.garderex.userapp.domain.model.YikePaymentMethod

open class YikeCashierLauncher {
    open suspend fun openCashier(
        method: YikePaymentMethod,
        paymentNo: String,
        checkoutToken: String,
    ): Boolean =
        when (method) {
            YikePaymentMethod.ALIPAY -> openAlipayCashier(paymentNo, checkoutToken)
            YikePaymentMethod.WECHAT -> WeChatAuth.launchMiniProgram(
                YIKE_WECHAT_ORIGINAL_ID,
                buildYikeWechatCashierPath(paymentNo, checkoutToken),
                YIKE_WECHAT_MINI_PROGRAM_TYPE_RELEASE,
            )
        }

    private fun openAlipayCashier(paymentNo: String, checkoutToken: String): Boolean {
        val activity: Activity = AndroidAlipayPaymentBridge.activityProvider?.invoke() ?: return false
        val intent = Intent(
            Intent.ACTION_VIEW,
            Uri.parse(buildYikeAlipayCashierScheme(paymentNo, checkoutToken)),
        )
        // With no handler for the alipays scheme, startActivity would throw
        // ActivityNotFoundException, so this returns false instead.
        if (intent.resolveActivity(activity.packageManager) == null) return false
        activity.startActivity(intent)
        return true
    }
}
