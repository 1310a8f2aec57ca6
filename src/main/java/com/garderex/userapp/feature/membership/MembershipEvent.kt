package com.garderex.userapp.feature.membership

import com.garderex.userapp.core.mvi.UiEvent

/**
 * 会员中心用户事件。
 */
sealed interface MembershipEvent : UiEvent {
    /** 首次加载页面数据。 */
    data object Load : MembershipEvent

    /** 刷新页面数据。 */
    data object Refresh : MembershipEvent

    /** 打开 SVIP 会员服务协议。 */
    data object OpenAgreement : MembershipEvent

    /** 打开会员权益说明。 */
    data object OpenBenefitsAgreement : MembershipEvent

    /** 重新读取协议内容。 */
    data object RetryAgreement : MembershipEvent

    /** 打开续费弹窗。 */
    data object OpenRenew : MembershipEvent

    /** 关闭续费弹窗。 */
    data object CloseRenew : MembershipEvent

    /** 打开支付面板。 */
    data object OpenPayment : MembershipEvent

    /** 关闭支付面板。 */
    data object ClosePayment : MembershipEvent

    /** 关闭协议弹窗。 */
    data object CloseAgreement : MembershipEvent

    /** 切换支付方式。 */
    data class SelectPaymentMethod(
        val method: MembershipPaymentMethod,
    ) : MembershipEvent

    /** 确认支付。 */
    data object ConfirmPayment : MembershipEvent

    /** 一客云收银台的拉起结果。 */
    data class YikeCashierLaunchResult(
        val opened: Boolean,
    ) : MembershipEvent
}
