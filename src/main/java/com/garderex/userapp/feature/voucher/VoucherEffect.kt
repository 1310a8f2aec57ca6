/*
 * Defines the closed set of one-shot outputs the voucher feature emits, so a collector can handle
 * every case in an exhaustive when; only LaunchYikeCashier carries payment data.
 */
package com.garderex.userapp.feature.voucher

import com.garderex.userapp.core.mvi.UiEffect
import com.garderex.userapp.domain.model.YikePaymentMethod

/** 一次性副作用（Toast、报错、跳转）。 */
sealed interface VoucherEffect : UiEffect {
    /** 拉起易刻收银台。 */
    data class LaunchYikeCashier(
        val method: YikePaymentMethod,
        val paymentNo: String,
        val checkoutToken: String,
    ) : VoucherEffect
    /**
     * Carries ready-made message text; no key lookup or formatting happens in this type.
     */
    data class ShowToast(val message: String) : VoucherEffect
    /** 报错提示。 */
    data class ShowError(val message: String) : VoucherEffect
    /** 提交成功。 */
    data class SubmitSuccess(val shouldRequeryHoldings: Boolean) : VoucherEffect
    /** 需要实名认证。 */
    data object RequireRealName : VoucherEffect
    /** 无账号 → 返回上一页。 */
    data object NavigateBackNoAccount : VoucherEffect
    /** 订单已过期 → 跳订单列表。 */
    data object NavigateOrderListOnExpire : VoucherEffect
}
