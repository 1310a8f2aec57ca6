/*
 * Side effects of the group-buy final payment flow: a message, or navigation to real-name
 * verification, the material payment checkout or the orders list.
 */
package com.garderex.userapp.feature.groupbuy

import com.garderex.userapp.core.mvi.UiEffect
import com.garderex.userapp.feature.materialtopup.MaterialTopUpCheckout

sealed interface GroupBuyFinalPaymentEffect : UiEffect {
    data class ShowMessage(val message: String) : GroupBuyFinalPaymentEffect
    data object NavigateRealName : GroupBuyFinalPaymentEffect
    data class NavigateMaterialPayment(val checkout: MaterialTopUpCheckout) : GroupBuyFinalPaymentEffect
    data object NavigateOrders : GroupBuyFinalPaymentEffect
}
