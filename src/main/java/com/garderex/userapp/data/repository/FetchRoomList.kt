/*
 * Forwards the whole RoomListQuery with the live token to the api and returns the page DTO
 * unmapped.
 */
package com.garderex.userapp.data.repository

import com.garderex.userapp.data.remote.dto.LiveRoomPageDto
import com.garderex.userapp.domain.model.RoomListQuery

internal suspend fun LiveRoomRepositoryImpl.fetchRoomList(
    query: RoomListQuery,
    liveToken: String,
): LiveRoomPageDto = api.getRoomList(query, liveToken)
