/*
 * Returns the room's goods list exactly as the api returns it, without filtering.
 */
package com.garderex.userapp.data.repository

import com.garderex.userapp.data.remote.dto.LiveGoodsDto

internal suspend fun LiveRoomRepositoryImpl.fetchRoomGoods(
    roomId: Long,
    liveToken: String,
): List<LiveGoodsDto> = api.getRoomGoods(roomId, liveToken)
