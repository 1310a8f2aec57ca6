/*
 * One-shot effects for the group-buy order list: open a detail, go to final payment by pinkId, or
 * show an error.
 */
package com.garderex.userapp.feature.groupbuy

import com.garderex.userapp.core.mvi.UiEffect

sealed interface GroupBuyOrdersEffect : UiEffect {
    data class NavigateDetail(val orderId: String) : GroupBuyOrdersEffect

    data class NavigateFinalPayment(val pinkId: Long) : GroupBuyOrdersEffect

    data class ShowError(val message: String) : GroupBuyOrdersEffect
}
