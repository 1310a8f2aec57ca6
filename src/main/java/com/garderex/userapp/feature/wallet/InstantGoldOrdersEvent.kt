/*
 * Lists the UI events of the instant gold orders screen: Refresh, Query carrying an order id, and
 * More.
 */
package com.garderex.userapp.feature.wallet

import com.garderex.userapp.core.mvi.UiEvent

sealed interface InstantGoldOrdersEvent : UiEvent {
    data object Refresh : InstantGoldOrdersEvent

    data class Query(
        val id: Long,
    ) : InstantGoldOrdersEvent

    data object More : InstantGoldOrdersEvent
}
