/*
 * One-shot effects of the order detail screen: navigate to the product or to final payment by id,
 * or show an error message.
 */
package com.garderex.userapp.feature.groupbuy

import com.garderex.userapp.core.mvi.UiEffect

/** 单次副作用 */
sealed interface GroupBuyOrderDetailEffect : UiEffect {
    data class NavigateProduct(val activityId: Long) : GroupBuyOrderDetailEffect
    data class NavigateFinalPayment(val pinkId: Long) : GroupBuyOrderDetailEffect
    data class ShowError(val message: String) : GroupBuyOrderDetailEffect
}
