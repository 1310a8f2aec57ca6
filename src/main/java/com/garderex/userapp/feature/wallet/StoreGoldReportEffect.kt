/*
 * Effects the report screen reacts to: show a toast, open the order list, or start Alipay with an
 * order number to report back.
 */
package com.garderex.userapp.feature.wallet

import com.garderex.userapp.core.mvi.UiEffect

sealed interface StoreGoldReportEffect : UiEffect {
    data class ShowToast(val message: String) : StoreGoldReportEffect
    data object NavigateToOrderList : StoreGoldReportEffect
    /** 客户端发起支付宝支付 */
    data class LaunchAlipay(val orderInfo: String, val callbackOrderNo: String) : StoreGoldReportEffect
}
