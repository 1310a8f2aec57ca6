/*
 * Events in the top-up return flow: checking arrival, continuing the order, or a completed gold
 * bar payment.
 */
package com.garderex.userapp.feature.materialtopup

import com.garderex.userapp.core.mvi.UiEvent
import com.garderex.userapp.feature.goldbar.GoldBarPaymentSuccess

sealed interface MaterialTopUpReturnEvent : UiEvent {
    data object CheckArrival : MaterialTopUpReturnEvent
    data object ContinueOrder : MaterialTopUpReturnEvent
    data class Submitted(val result: GoldBarPaymentSuccess) : MaterialTopUpReturnEvent
}
