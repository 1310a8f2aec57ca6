/*
 * Fetches RoomNeighbors for a live room through the room repository.
 */
package com.garderex.userapp.domain.usecase

import com.garderex.userapp.core.network.ApiResult
import com.garderex.userapp.domain.model.RoomNeighbors
import com.garderex.userapp.domain.repository.LiveRoomRepository

class GetRoomNeighborsUseCase(
    private val repo: LiveRoomRepository,
) {
    /**
     * Takes two arguments, so it does not implement UseCaseWithParam. Since count defaults to 2,
     * invoke(7) equals invoke(7, 2).
     */
    suspend operator fun invoke(roomId: Long, count: Int = 2): ApiResult<RoomNeighbors> =
        repo.getRoomNeighbors(roomId, count)
}
