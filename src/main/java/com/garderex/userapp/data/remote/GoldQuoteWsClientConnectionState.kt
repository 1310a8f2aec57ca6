/*
 * Reacts to the socket's connection state, acting only on FAILED and ignoring every other state.
 */
package com.garderex.userapp.data.remote

import com.garderex.userapp.core.network.ws.WsConnectionState

internal suspend fun GoldQuoteWsClient.onConnectionStateChanged(state: WsConnectionState) {
    if (state == WsConnectionState.FAILED) {
        markCurrentQuotesUnavailable("实时行情暂不可用")
        // A fresh-token reconnect is scheduled only when no quote API is set and a passport token
        // provider exists.
        if (goldQuoteApi == null && passportProvider != null) {
            scheduleFreshTokenReconnect()
        }
    }
}
