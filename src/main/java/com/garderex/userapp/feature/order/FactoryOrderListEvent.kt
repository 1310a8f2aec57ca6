/*
 * Inputs to the factory order list: a one-time load, a refresh, the next page, and a status filter
 * change.
 */
package com.garderex.userapp.feature.order

import com.garderex.userapp.core.mvi.UiEvent

sealed interface FactoryOrderListEvent : UiEvent {
    data object Load : FactoryOrderListEvent
    data object Refresh : FactoryOrderListEvent
    data object LoadMore : FactoryOrderListEvent
    data class Filter(val status: Int) : FactoryOrderListEvent
}
