/*
 * Passes the room id, neighbor count and live token to the api in that order and returns its
 * neighbors DTO.
 */
package com.garderex.userapp.data.repository

import com.garderex.userapp.data.remote.dto.RoomNeighborsDto

internal suspend fun LiveRoomRepositoryImpl.fetchRoomNeighbors(
    roomId: Long,
    count: Int,
    liveToken: String,
): RoomNeighborsDto = api.getRoomNeighbors(roomId, count, liveToken)
