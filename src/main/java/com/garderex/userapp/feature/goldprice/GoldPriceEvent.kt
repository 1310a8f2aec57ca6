package com.garderex.userapp.feature.goldprice

import com.garderex.userapp.core.mvi.UiEvent
import com.garderex.userapp.domain.model.MetalType

/**
 * User intents emitted from the gold price screen.
 *
 * A [ScreenEntered] event is dispatched when the screen appears and a
 * [ScreenLeft] event when it goes away.
 */
sealed interface GoldPriceEvent : UiEvent {
    /** The gold price screen is now showing — subscribe and refresh. */
    data object ScreenEntered : GoldPriceEvent

    /** The user picked a different metal. */
    data class SelectMetal(val metal: MetalType) : GoldPriceEvent

    /** Manual refresh. */
    data object Refresh : GoldPriceEvent

    /** The screen left composition — drop the live price subscription. */
    data object ScreenLeft : GoldPriceEvent
}
