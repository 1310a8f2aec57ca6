/*
 * The closed set of UiEvent inputs for the live-activity screen; only Init carries data.
 */
package com.garderex.userapp.feature.live

import com.garderex.userapp.core.mvi.UiEvent

sealed interface LiveActivityEvent : UiEvent {
    /**
     * Carries the id of the user whose activity is shown.
     */
    data class Init(val userId: Long) : LiveActivityEvent
    data object Retry : LiveActivityEvent
    data object Refresh : LiveActivityEvent
    data object ReserveReminder : LiveActivityEvent
    data object ToggleFollow : LiveActivityEvent
}
