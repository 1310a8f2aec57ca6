/*
 * Intents for the gold bar order detail screen under the UiEvent contract; being sealed and
 * payload-free, they allow exhaustive when matching.
 */
package com.garderex.userapp.feature.goldbar

import com.garderex.userapp.core.mvi.UiEvent

sealed interface GoldBarOrderDetailEvent : UiEvent {
    data object Load : GoldBarOrderDetailEvent

    data object Retry : GoldBarOrderDetailEvent

    data object Pay : GoldBarOrderDetailEvent

    data object Cancel : GoldBarOrderDetailEvent

    data object ConfirmReceive : GoldBarOrderDetailEvent
}
