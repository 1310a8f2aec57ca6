/*
 * Adapts the live chat socket's watch heartbeat to a plain function that takes the backgrounded
 * and controls-visible flags and returns the send result.
 */
package com.garderex.userapp.feature.live

private class WatchHeartbeatSender(
    private val socket: com.garderex.userapp.domain.repository.LiveChatWebSocket
) : (Boolean, Boolean) -> Boolean {

    override fun invoke(playerBackgrounded: Boolean, controlsVisible: Boolean): Boolean =
        socket.sendWatchHeartbeat(
            playerBackgrounded = playerBackgrounded,
            controlsVisible = controlsVisible
        )
}
