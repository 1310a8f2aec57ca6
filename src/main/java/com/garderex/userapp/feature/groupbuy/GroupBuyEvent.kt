/*
 * User actions on the group-buy list: first load, paging, refresh, opening a detail or the orders
 * page, picking a group size at an index, and sharing.
 */
package com.garderex.userapp.feature.groupbuy

import com.garderex.userapp.core.mvi.UiEvent
import com.garderex.userapp.domain.model.GroupBuyActivity

sealed interface GroupBuyEvent : UiEvent {
    data object Load : GroupBuyEvent
    data object LoadMore : GroupBuyEvent
    data object Refresh : GroupBuyEvent
    data class OpenDetail(val activityId: Long) : GroupBuyEvent
    data class SelectGroup(val index: Int, val people: Int) : GroupBuyEvent
    data object OpenOrders : GroupBuyEvent
    data class Share(val activity: GroupBuyActivity) : GroupBuyEvent
}
