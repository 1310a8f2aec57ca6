/*
 * Closed set of UiEvent actions for the message-notice list screen.
 */
package com.garderex.userapp.feature.message

import com.garderex.userapp.core.mvi.UiEvent

sealed interface MessageNoticeEvent : UiEvent {
    data object Load : MessageNoticeEvent
    data object Refresh : MessageNoticeEvent
    data object LoadMore : MessageNoticeEvent
    /**
     * Carries the id of the user whose follow state should flip.
     */
    data class ToggleFollow(val userId: Long) : MessageNoticeEvent
    data object Retry : MessageNoticeEvent
}
