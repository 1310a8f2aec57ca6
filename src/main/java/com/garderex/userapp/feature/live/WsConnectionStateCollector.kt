/*
 * Mirrors socket connection changes into room state and drives the playback session coordinator's
 * heartbeat and session probe. When no room is open or realtime is not accepted, it clears the
 * connection flags and stops the heartbeat without notifying the server.
 */
package com.garderex.userapp.feature.live

import com.garderex.userapp.domain.repository.WsConnectionState

private class WsConnectionStateCollector(
    private val viewModel: LiveRoomViewModel
) : kotlinx.coroutines.flow.FlowCollector<WsConnectionState> {

    override suspend fun emit(value: WsConnectionState) {
        if (viewModel.currentRoomId <= 0L || !viewModel.acceptsRealtimeConnection(viewModel.currentState)) {
            viewModel.playbackSessionCoordinator.stopHeartbeat(notifyServer = false)
            viewModel.updateState {
                it.copy(
                    isWsConnected = false,
                    isInteracting = false,
                    isRealtimeReconnectExhausted = false
                )
            }
            return
        }

        // Only Connected counts as connected, and any other state clears isWsConnected.
        // ReconnectExhausted alone sets the exhausted flag.
        val isConnected = value is WsConnectionState.Connected
        viewModel.updateState {
            it.copy(
                isWsConnected = isConnected,
                isRealtimeReconnectExhausted = value is WsConnectionState.ReconnectExhausted
            )
        }
        if (isConnected) {
            if (viewModel.currentState.loadState is RoomLoadState.Success) {
                viewModel.playbackSessionCoordinator.requestSessionProbe()
            }
        } else {
            // On disconnect, a loaded room starts a session probe while an unloaded one cancels
            // any pending probe. The heartbeat stops in both cases.
            if (viewModel.currentState.loadState is RoomLoadState.Success) {
                viewModel.playbackSessionCoordinator.beginSessionProbe()
            } else {
                viewModel.playbackSessionCoordinator.cancelSessionProbe()
            }
            viewModel.playbackSessionCoordinator.stopHeartbeat(notifyServer = false)
        }
    }
}
