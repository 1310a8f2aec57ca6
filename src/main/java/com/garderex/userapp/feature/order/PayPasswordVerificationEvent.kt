/*
 * Events of pay password verification: submitting a password, dismissing the error or the dialog,
 * and acknowledging delivered confirmation.
 */
package com.garderex.userapp.feature.order

import com.garderex.userapp.core.mvi.UiEvent

sealed interface PayPasswordVerificationEvent : UiEvent {
    data class Submit(
        val password: String
    ) : PayPasswordVerificationEvent

    data object DismissError : PayPasswordVerificationEvent

    data object Dismiss : PayPasswordVerificationEvent

    data object ConfirmationDelivered : PayPasswordVerificationEvent
}
