/*
 * A closed set of connection states that a `when` can match exhaustively. Only Disconnected
 * carries data, a reason that may be null.
 */
package com.garderex.userapp.domain.repository

sealed interface WsConnectionState {
    data object Connected : WsConnectionState

    data object Connecting : WsConnectionState

    data class Disconnected(
        val reason: String?,
    ) : WsConnectionState

    data object ReconnectExhausted : WsConnectionState
}
