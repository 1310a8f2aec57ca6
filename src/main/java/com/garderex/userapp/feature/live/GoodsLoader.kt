/*
 * Delegates goods loading for a room and transition to the view model.
 */
package com.garderex.userapp.feature.live

internal suspend fun loadRoomGoods(
    model: LiveRoomViewModel,
    roomId: Long,
    transitionId: Long,
) {
    model.reloadGoods(roomId, transitionId)
}
