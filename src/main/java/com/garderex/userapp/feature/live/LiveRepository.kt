/*
 * Declares the data source for live rooms: the room list, details of one room, and a stream of
 * viewer counts.
 */
package com.garderex.userapp.feature.live

import kotlinx.coroutines.flow.Flow

interface LiveRepository {
    suspend fun getLiveList(): List<LiveRoomInfo>
    suspend fun getRoomInfo(roomId: String): LiveRoomInfo
    fun observeViewerCount(roomId: String): Flow<Int>
}
