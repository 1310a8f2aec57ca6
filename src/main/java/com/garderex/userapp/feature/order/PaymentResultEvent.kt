/*
 * Events for the payment result screen; Load is the only one.
 */
package com.garderex.userapp.feature.order

import com.garderex.userapp.core.mvi.UiEvent

sealed interface PaymentResultEvent : UiEvent {
    data object Load : PaymentResultEvent
}
