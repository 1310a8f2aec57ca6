/*
 * One-off effects of a group-buy screen: open an activity's detail by id, open the orders list,
 * share prepared content, or show an error message.
 */
package com.garderex.userapp.feature.groupbuy

import com.garderex.userapp.core.mvi.UiEffect
import com.garderex.userapp.core.share.AppShareContent

sealed interface GroupBuyEffect : UiEffect {
    data class NavigateToDetail(val activityId: Long) : GroupBuyEffect
    data object NavigateToOrders : GroupBuyEffect
    data class Share(val content: AppShareContent) : GroupBuyEffect
    data class ShowError(val message: String) : GroupBuyEffect
}
