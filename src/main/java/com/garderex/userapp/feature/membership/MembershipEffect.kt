package com.garderex.userapp.feature.membership

import com.garderex.userapp.core.mvi.UiEffect
import com.garderex.userapp.domain.model.YikePaymentMethod

/**
 * 会员中心一次性副作用。
 */
sealed interface MembershipEffect : UiEffect {
    /** 通知 Activity 尝试拉起一客云收银台。 */
    data class LaunchYikeCashier(
        val method: YikePaymentMethod,
        val paymentNo: String,
        val checkoutToken: String,
    ) : MembershipEffect

    /** 显示失败提示。 */
    data class ShowError(
        val message: String,
    ) : MembershipEffect

    /** 显示短提示。 */
    data class ShowMessage(
        val message: String,
    ) : MembershipEffect
}
