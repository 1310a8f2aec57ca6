/*
 * Reports that every live playback candidate has run out, but only while live playback is still
 * allowed.
 */
package com.garderex.userapp.ui.live

import androidx.compose.runtime.State
import com.garderex.userapp.feature.live.LiveRoomEvent
import com.garderex.userapp.feature.live.LiveRoomState
import com.garderex.userapp.feature.live.LiveRoomViewModel

internal suspend fun checkLivePlaybackExhausted(
    vm: LiveRoomViewModel,
    state: State<LiveRoomState>,
) {
    if (state.value.isLivePlaybackAllowed) {
        // State is read again here, so the revision sent is the one current when the event is
        // built.
        vm.sendEvent(
            event =
                LiveRoomEvent.LivePlaybackCandidatesExhausted(
                    playbackRevision = state.value.livePlaybackRevision,
                ),
        )
    }
}
