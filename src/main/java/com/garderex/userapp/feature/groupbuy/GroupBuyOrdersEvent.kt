/*
 * Inputs for the group-buy order list: initial load, refresh and paging, a nullable status filter,
 * keyword search, opening one order, and confirming by pinkId.
 */
package com.garderex.userapp.feature.groupbuy

import com.garderex.userapp.core.mvi.UiEvent

sealed interface GroupBuyOrdersEvent : UiEvent {
    data object Load : GroupBuyOrdersEvent
    data object Refresh : GroupBuyOrdersEvent
    data object LoadMore : GroupBuyOrdersEvent

    data class SelectStatus(val status: Int?) : GroupBuyOrdersEvent

    data class Search(val keyword: String) : GroupBuyOrdersEvent

    data class OpenDetail(val orderId: String) : GroupBuyOrdersEvent

    data class Confirm(val pinkId: Long) : GroupBuyOrdersEvent
}
