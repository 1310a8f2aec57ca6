package com.garderex.userapp.data.repository

import com.garderex.userapp.data.remote.dto.LiveMessageDto

// The third parameter of getRoomMessages is left at its default value.
internal suspend fun LiveRoomRepositoryImpl.fetchRoomMessages(
    roomId: Long,
    sinceId: Long,
    liveToken: String,
): List<LiveMessageDto> = api.getRoomMessages(roomId, sinceId, liveToken = liveToken)
