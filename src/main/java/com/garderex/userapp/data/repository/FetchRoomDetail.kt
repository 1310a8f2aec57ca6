/*
 * Fetches one room's detail by handing the room id and live token straight to the api.
 */
package com.garderex.userapp.data.repository

import com.garderex.userapp.data.remote.dto.RoomDetailDto

internal suspend fun LiveRoomRepositoryImpl.fetchRoomDetail(
    roomId: Long,
    liveToken: String,
): RoomDetailDto = api.getRoomDetail(roomId, liveToken)
