/*
 * Returns true when a connection state ends waiting: either sending is possible or the state is
 * UNAVAILABLE.
 */
package com.garderex.userapp.feature.message

import com.garderex.userapp.core.im.ImConnectionState

internal fun ChatViewModel.awaitGlobalConnectionState(targetState: ImConnectionState): Boolean {
    return targetState.isSendCapable() || targetState == ImConnectionState.UNAVAILABLE
}
