/*
 * Events of the group-buying order list: first load, refresh, next page and status filter.
 */
package com.garderex.userapp.feature.order

import com.garderex.userapp.core.mvi.UiEvent

sealed interface GroupBuyingOrderListEvent : UiEvent {
    data object Load : GroupBuyingOrderListEvent
    data object Refresh : GroupBuyingOrderListEvent
    data object LoadMore : GroupBuyingOrderListEvent
    data class Filter(val status: Int?) : GroupBuyingOrderListEvent
}
