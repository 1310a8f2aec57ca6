/*
 * Builds the viewer context for a room. It reads the current session once, binds the room to that
 * identity, then loads the blocked user ids for that user. A null result means the room cannot go
 * on.
 */
package com.garderex.userapp.feature.live

import kotlinx.coroutines.flow.firstOrNull

internal suspend fun LiveRoomViewModel.loadViewerContext(
    roomId: Long,
    transitionId: Long
): LiveRoomViewModel.ViewerContext? {
    val session = authRepository.observeSession().firstOrNull()
    val identity = session.toAppSessionIdentityOrNull()
    if (identity == null) {
        // The room is suspended only while this transition is still current, so a stale load
        // leaves a newer room alone.
        if (isCurrentTransition(roomId, transitionId)) {
            suspendRoomAfterAppSessionChange("登录状态已失效，请重新登录")
        }
        return null
    }

    if (!bindRoomToAppSession(
            identity = identity,
            roomId = roomId,
            transitionId = transitionId
        )
    ) {
        return null
    }

    val blockedUserIds = contentSafetyRepository.blockedUserIds(identity.userId)
    return LiveRoomViewModel.ViewerContext(
        identity = identity,
        blockedUserIds = blockedUserIds
    )
}
