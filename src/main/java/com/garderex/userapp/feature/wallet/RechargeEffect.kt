/*
 * Lists the one-off effects of the recharge screen: messages, navigation, a real-name prompt, and
 * launching Alipay or the Yike cashier.
 */
package com.garderex.userapp.feature.wallet

import com.garderex.userapp.core.mvi.UiEffect
import com.garderex.userapp.domain.model.YikePaymentMethod

sealed interface RechargeEffect : UiEffect {
    data class ShowMessage(val message: String) : RechargeEffect
    data class LaunchAlipay(val orderInfo: String, val orderNo: String) : RechargeEffect
    data object RequireRealName : RechargeEffect
    /**
     * Carries the method, payment number and checkout token used to open the cashier.
     */
    data class LaunchYikeCashier(
        val method: YikePaymentMethod,
        val paymentNo: String,
        val checkoutToken: String,
    ) : RechargeEffect
    data object NavigateToRechargeRecords : RechargeEffect
}
