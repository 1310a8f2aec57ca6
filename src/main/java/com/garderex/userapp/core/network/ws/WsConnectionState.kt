/*
 * Link states that WebSocketService publishes through connectionState for the UI to observe.
 */
package com.garderex.userapp.core.network.ws

enum class WsConnectionState {
    DISCONNECTED,
    CONNECTING,
    CONNECTED,
    RECONNECTING,
    FAILED,
}
