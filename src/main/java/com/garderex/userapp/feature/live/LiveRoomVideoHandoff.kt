/*
 * Pairs a session and revision with a Compose-observable status that starts at Loading.
 */
package com.garderex.userapp.feature.live

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

internal class LiveRoomVideoHandoff(
    val sessionId: Long,
    val revision: Long
) {
    var status: LiveRoomVideoStatus by mutableStateOf(LiveRoomVideoStatus.Loading)
}
