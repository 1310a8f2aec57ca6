/*
 * Events the cart view model accepts; Load is the only one, and it starts the minimum-weight
 * fetch.
 */
package com.garderex.userapp.feature.goldbarlist

import com.garderex.userapp.core.mvi.UiEvent

sealed interface GoldBarDetailCartEvent : UiEvent {
    data object Load : GoldBarDetailCartEvent
}
