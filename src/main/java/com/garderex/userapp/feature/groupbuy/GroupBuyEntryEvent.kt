/*
 * The group-buy entry accepts one event, Refresh, which carries no data.
 */
package com.garderex.userapp.feature.groupbuy

import com.garderex.userapp.core.mvi.UiEvent

sealed interface GroupBuyEntryEvent : UiEvent {
    data object Refresh : GroupBuyEntryEvent
}
