/*
 * Implements ImClient for a platform without messaging: its connection state stays UNAVAILABLE,
 * its event stream is silent, and every suspend operation throws IllegalStateException carrying
 * the configured reason.
 */
package com.garderex.userapp.core.im

import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow

class UnavailableImClient(
    private val reason: String = "当前平台暂未接入即时消息服务"
) : ImClient {
    /**
     * No code here changes this value, so collectors of connectionState only ever see UNAVAILABLE.
     */
    private val state = MutableStateFlow(ImConnectionState.UNAVAILABLE)
    /**
     * Nothing in this class emits here, so collectors of events suspend without receiving
     * anything.
     */
    private val eventFlow = MutableSharedFlow<ImEvent>()

    override val connectionState: StateFlow<ImConnectionState> = state
    override val events: SharedFlow<ImEvent> = eventFlow

    /**
     * Even the Unit-returning operations throw rather than silently succeeding, so callers must
     * catch the failure.
     */
    override suspend fun connect(user: ImUser) = unavailable()
    override suspend fun latestConversations(): List<ImConversation> = unavailable()
    override suspend fun history(target: ImTarget, beforeTimestamp: Long?, limit: Int): List<ImMessage> = unavailable()
    override suspend fun sendText(target: ImTarget, text: String, senderName: String): ImMessage = unavailable()
    override suspend fun sendImage(target: ImTarget, file: ImMediaFile, senderName: String): ImMessage = unavailable()
    override suspend fun sendVideo(target: ImTarget, file: ImMediaFile, senderName: String): ImMessage = unavailable()
    override suspend fun sendAudio(target: ImTarget, file: ImMediaFile, senderName: String): ImMessage = unavailable()
    override suspend fun markAsRead(target: ImTarget) = unavailable()
    override suspend fun subscribeGroups(groupIds: List<String>) = unavailable()
    override suspend fun unsubscribeGroups(groupIds: List<String>) = unavailable()
    override suspend fun removeConversation(conversation: ImConversation) = unavailable()
    /**
     * Only disconnect does nothing instead of throwing, so teardown code can call it without
     * handling errors.
     */
    override fun disconnect() = Unit

    /**
     * Returning Nothing lets this single helper fit every override's return type.
     */
    private fun unavailable(): Nothing = throw IllegalStateException(reason)
}
