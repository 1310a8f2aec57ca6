/*
 * Inputs that the lock-price screen sends to LockPriceViewModel through sendEvent, covering
 * reloads, form input and order actions.
 */
package com.garderex.userapp.feature.lockprice

import com.garderex.userapp.core.mvi.UiEvent
import com.garderex.userapp.domain.model.MetalType

sealed interface LockPriceEvent : UiEvent {
    data object Retry : LockPriceEvent
    data object Refresh : LockPriceEvent
    data class SelectMetal(val metal: MetalType) : LockPriceEvent
    data class WeightChanged(val value: String) : LockPriceEvent
    data object LoadOrders : LockPriceEvent
    /**
     * Carries the metal as an Int code and the weight as unparsed text.
     */
    data class CreateOrder(val metalCode: Int, val weightStr: String) : LockPriceEvent
    data class CancelOrder(val id: Long) : LockPriceEvent
}
