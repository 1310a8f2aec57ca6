/*
 * Carries a decoded live room and its neighbouring rooms, converting each to the domain model.
 */
package com.garderex.userapp.data.remote.dto

import com.garderex.userapp.domain.model.RoomNeighbors
import kotlinx.serialization.Serializable

@Serializable
data class RoomNeighborsDto(
    val current: LiveRoomDto? = null,
    val previous: List<LiveRoomDto> = emptyList(),
    val next: List<LiveRoomDto> = emptyList()
) {
    /**
     * Missing current stays null; absent neighbour lists decode and map as empty lists.
     */
    fun toDomain() = RoomNeighbors(
        current = current?.toDomain(),
        previous = previous.map { it.toDomain() },
        next = next.map { it.toDomain() }
    )
}
