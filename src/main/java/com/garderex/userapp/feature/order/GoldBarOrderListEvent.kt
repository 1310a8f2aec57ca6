/*
 * Declares the UiEvents a gold bar order list accepts: load, refresh, paging, status filtering,
 * and cancel or confirm-receive for one order by Long id.
 */
package com.garderex.userapp.feature.order

import com.garderex.userapp.core.mvi.UiEvent

sealed interface GoldBarOrderListEvent : UiEvent {
    data object Load : GoldBarOrderListEvent
    data object Refresh : GoldBarOrderListEvent
    data object LoadMore : GoldBarOrderListEvent
    data class Filter(val status: Int?) : GoldBarOrderListEvent
    data class RefreshWithFilter(val status: Int?) : GoldBarOrderListEvent
    data class Cancel(val id: Long) : GoldBarOrderListEvent
    data class ConfirmReceive(val id: Long) : GoldBarOrderListEvent
}
