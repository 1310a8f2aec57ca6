/*
 * Performs the refresh step solely by loading metal prices for the given room and transition.
 */
package com.garderex.userapp.feature.live

private suspend fun LiveRoomViewModel.refreshLivingRoomStep(
    roomId: Long,
    transitionId: Long
) {
    loadMetalPrices(roomId, transitionId)
}
