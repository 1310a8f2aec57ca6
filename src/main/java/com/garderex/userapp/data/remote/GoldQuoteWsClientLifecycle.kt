/*
 * Connects in the foreground and disconnects in the background.
 */
package com.garderex.userapp.data.remote

import com.garderex.userapp.core.platform.AppLifecycleState

internal suspend fun GoldQuoteWsClient.onLifecycleStateChanged(state: AppLifecycleState) {
    when (state) {
        AppLifecycleState.FOREGROUND -> connect()
        AppLifecycleState.BACKGROUND -> disconnect()
        // UNKNOWN leaves the current connection as it is.
        AppLifecycleState.UNKNOWN -> Unit
    }
}
