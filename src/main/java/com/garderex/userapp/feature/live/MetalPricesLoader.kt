/*
 * Delegates metal price loading for a room and transition to the view model.
 */
package com.garderex.userapp.feature.live

internal suspend fun loadRoomMetalPrices(
    model: LiveRoomViewModel,
    roomId: Long,
    transitionId: Long,
) {
    model.loadMetalPrices(roomId, transitionId)
}
