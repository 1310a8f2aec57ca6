/*
 * Lists the one-shot effects the gold bar pay-order screen emits: a success result, a toast, four
 * navigation requests, and a cashier launch whose outcome returns to the view model as an event.
 */
package com.garderex.userapp.feature.goldbar

import com.garderex.userapp.core.mvi.UiEffect
import com.garderex.userapp.domain.model.YikePaymentMethod

sealed interface GoldBarPayOrderEffect : UiEffect {
    /** 提交成功：外层接收 [GoldBarPaymentSuccess]。 */
    data class SubmitSuccess(val result: GoldBarPaymentSuccess) : GoldBarPayOrderEffect

    /**
     * The collector passes this text through toSafeUserMessage before display.
     */
    data class ShowToast(val message: String) : GoldBarPayOrderEffect

    data object NavigateAddressList : GoldBarPayOrderEffect

    data object NavigateRecharge : GoldBarPayOrderEffect

    /** 需要实名认证：外层去补认证。 */
    data object NavigateIdentityVerification : GoldBarPayOrderEffect

    /** 订单过期回金条订单列表。 */
    data object NavigateGoldBarOrders : GoldBarPayOrderEffect

    /** 唤起收银台；结果回流 [GoldBarPayOrderEvent.YikeCashierLaunchResult]。 */
    data class LaunchYikeCashier(
        val method: YikePaymentMethod,
        val paymentNo: String,
        val checkoutToken: String,
    ) : GoldBarPayOrderEffect
}
