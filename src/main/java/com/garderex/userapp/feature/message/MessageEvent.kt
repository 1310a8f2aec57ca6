/*
 * Defines the intents a message screen sends to its ViewModel: a change of signed-in user, a
 * refresh, and removal of one conversation.
 */
package com.garderex.userapp.feature.message

import com.garderex.userapp.core.im.ImConversation
import com.garderex.userapp.core.mvi.UiEvent

sealed interface MessageEvent : UiEvent {
    data class SessionChanged(val userId: Long?) : MessageEvent

    data object Refresh : MessageEvent

    data class Remove(val conversation: ImConversation) : MessageEvent
}
