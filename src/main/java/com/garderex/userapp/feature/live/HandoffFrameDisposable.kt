/*
 * On dispose, removes the room's frames entry only while it is still this exact handoff instance,
 * so a newer handoff for that room survives.
 */
package com.garderex.userapp.feature.live

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.snapshots.SnapshotStateMap
import com.garderex.userapp.domain.model.LiveRoom

class HandoffFrameDisposable(
    private val frames: SnapshotStateMap<Long, LiveRoomVideoHandoff>,
    private val room: LiveRoom,
    private val handoff: LiveRoomVideoHandoff
) : DisposableEffectResult {
    override fun dispose() {
        if (frames[room.id] === handoff) frames.remove(room.id)
    }
}
