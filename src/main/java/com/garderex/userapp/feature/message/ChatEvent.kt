/*
 * Lists every user action the chat screen can report as a UiEvent. These cover composer input and
 * panels, media picking, sending, paging, refresh, screen visibility, and actions on single
 * messages. Events aimed at one message carry only its messageId.
 */
package com.garderex.userapp.feature.message

import com.garderex.userapp.core.mvi.UiEvent
import com.garderex.userapp.core.ui.emoji.BeiXiaoBaoEmoji

sealed interface ChatEvent : UiEvent {
    data class InputChanged(val value: String) : ChatEvent
    data object PickImage : ChatEvent
    data object PickVideo : ChatEvent
    data object Send : ChatEvent
    data class Retry(val messageId: String) : ChatEvent
    data object ToggleEmoji : ChatEvent
    data object ToggleMore : ChatEvent
    data object CloseComposerPanel : ChatEvent
    data class EmojiSelected(val emoji: String) : ChatEvent
    /**
     * Carries a BeiXiaoBaoEmoji value, whereas EmojiSelected carries the emoji as a plain string.
     */
    data class BeiXiaoBaoEmojiSelected(val emoji: BeiXiaoBaoEmoji) : ChatEvent
    data object LoadOlder : ChatEvent
    data object Refresh : ChatEvent
    data class ScreenVisibilityChanged(val visible: Boolean) : ChatEvent
    data class AcceptGroupInvite(val messageId: String) : ChatEvent
    data class ReportMessage(val messageId: String) : ChatEvent
    data class BlockMessageSender(val messageId: String) : ChatEvent
}
