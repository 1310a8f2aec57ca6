/*
 * Lists every user intent and timer signal the voucher feature accepts, sealed so handling can be
 * exhaustive. Selections carry the chosen value, and YikeCashierLaunchResult reports back after a
 * LaunchYikeCashier effect.
 */
package com.garderex.userapp.feature.voucher

import com.garderex.userapp.core.mvi.UiEvent
import com.garderex.userapp.domain.model.YikePaymentMethod

/** 用户意图。 */
sealed interface VoucherEvent : UiEvent {
    data object Load : VoucherEvent
    /** 切换支付方式：true = 银行卡。 */
    data class SwitchPayType(val isBank: Boolean) : VoucherEvent
        /**
         * The mode is a free-form string; this type enforces no set of valid values.
         */
        data class SelectPaymentMode(val mode: String) : VoucherEvent
    data class SelectYikePaymentMethod(val method: YikePaymentMethod) : VoucherEvent
    data class OrderNoChanged(val value: String) : VoucherEvent
    /**
     * Carries raw input text that is not yet parsed as a number, so it may be empty or malformed.
     */
    data class AmountChanged(val value: String) : VoucherEvent
    data object PickScreenshot : VoucherEvent
    data object RemoveScreenshot : VoucherEvent
    /** 点「确定」。 */
    data object Submit : VoucherEvent
    data object Retry : VoucherEvent
    /** 协议勾选 / 同意 / 关闭。 */
    data object ToggleAgreement : VoucherEvent
    data object ConfirmAgreement : VoucherEvent
    data object DismissAgreement : VoucherEvent
    data object ShowAgreement : VoucherEvent
    /** 易刻收银台拉起结果。 */
    data class YikeCashierLaunchResult(val opened: Boolean) : VoucherEvent
    /** 倒计时心跳。 */
    data object TickCountdown : VoucherEvent
}
