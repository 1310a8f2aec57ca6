/*
 * Sends one chat message, preferring the WebSocket and falling back to HTTP when the socket
 * refuses it or there is no pending outcome to wait on. After each suspension the send is
 * rechecked against room, transition and revision, so a superseded send returns without touching
 * state. The finally block always clears the pending record and resets the sending flag and job,
 * but only for the send that is still current.
 */
package com.garderex.userapp.feature.live

import kotlinx.coroutines.withTimeoutOrNull

internal suspend fun LiveRoomViewModel.sendChatOnce(
    useWebSocket: Boolean,
    text: String,
    roomId: Long,
    transitionId: Long,
    sendRevision: Long,
    pendingChat: LiveRoomViewModel.PendingWebSocketChat?,
    liveToken: String,
    currentUserId: Long
) {
    try {
        val socketAccepted = useWebSocket && webSocket.sendChat(text)
        if (!isCurrentChatSend(roomId, transitionId, sendRevision)) return
        // An outcome that has already completed is applied at once, skipping both the wait and the
        // HTTP fallback.
        val existingOutcome = pendingChat?.outcome?.takeIf { it.isCompleted }?.await()
        if (existingOutcome != null) {
            applyWebSocketChatOutcome(text, existingOutcome)
            return
        }
        if (socketAccepted && pendingChat != null) {
            // Wait up to 5 seconds for the WebSocket send to be confirmed.
            val socketOutcome = withTimeoutOrNull(5_000) { pendingChat.outcome.await() }
            if (!isCurrentChatSend(roomId, transitionId, sendRevision)) return
            if (socketOutcome != null) {
                applyWebSocketChatOutcome(text, socketOutcome)
            } else {
                // On timeout no HTTP fallback is tried; instead the user is asked to check the
                // chat before retrying.
                clearPendingWebSocketChat(pendingChat)
                updateState {
                    it.copy(
                        snackMessage = "消息发送结果未确认，请查看弹幕后再重试"
                    )
                }
            }
            return
        }
        clearPendingWebSocketChat(pendingChat)
        sendChatByHttpFallback(text, roomId, transitionId, sendRevision, liveToken, currentUserId)
    } finally {
        clearPendingWebSocketChat(pendingChat)
        if (isCurrentChatSend(roomId, transitionId, sendRevision)) {
            updateState { it.copy(isChatSending = false) }
            chatSendJob = null
        }
    }
}
