/*
 * Refreshes the room snapshot after playback for the given transition, and always advances the
 * revision.
 */
package com.garderex.userapp.feature.live

private suspend fun LiveRoomViewModel.refreshRoomSnapshotAfterPlayback(
    roomId: Long,
    transitionId: Long
) {
    refreshRoomSnapshot(
        targetRoomId = roomId,
        expectedTransitionId = transitionId,
        advanceRevision = true
    )
}
