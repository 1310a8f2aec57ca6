/*
 * Defines a closed set of chat events, each an immutable value, so a `when` over ImEvent covers
 * every case without an else branch.
 */
package com.garderex.userapp.core.im

sealed interface ImEvent {
    /**
     * Defaults to null; every variant except HistoryExpired overrides it through a constructor
     * parameter that also defaults to null.
     */
    val sourceUserId: String? get() = null

    data class ConnectionChanged(
        val state: ImConnectionState,
        val message: String? = null,
        override val sourceUserId: String? = null
    ) : ImEvent

    data class ConversationsUpdated(
        val conversations: List<ImConversation>,
        override val sourceUserId: String? = null
    ) : ImEvent

    data class MessagesChanged(
        val targetId: String,
        val scene: ImScene,
        override val sourceUserId: String? = null,
        val discardedClientMessageIds: Set<String> = emptySet()
    ) : ImEvent

    data class MessageReceived(
        val message: ImMessage,
        override val sourceUserId: String? = null
    ) : ImEvent

    data object HistoryExpired : ImEvent
}
