/*
 * Adds boundedCount floating likes 50 ms apart, and stops early once the like context no longer
 * matches.
 */
package com.garderex.userapp.feature.live

import kotlinx.coroutines.delay

internal suspend fun floatingLikeBurst(
    model: LiveRoomViewModel,
    boundedCount: Int,
    roomId: Long,
    transitionId: Long,
    roomSessionId: Long,
    contextRevision: Long,
    tapX: Float,
    tapY: Float,
    anchoredToLikeButton: Boolean,
) {
    repeat(boundedCount) { index ->
        if (!model.isCurrentLikeContext(roomId, transitionId, roomSessionId, contextRevision)) return
        model.addFloatingLike(
            tapX,
            tapY,
            anchoredToLikeButton,
        )
        if (index + 1 < boundedCount) delay(50)
    }
}
