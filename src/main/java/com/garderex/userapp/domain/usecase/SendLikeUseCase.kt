/*
 * Hands a like for a live room, with its count and live token, to the repository and returns that
 * result unchanged.
 */
package com.garderex.userapp.domain.usecase

import com.garderex.userapp.core.network.ApiResult
import com.garderex.userapp.domain.repository.LiveRoomRepository

class SendLikeUseCase(
    private val repo: LiveRoomRepository
) {
    suspend operator fun invoke(
        roomId: Long,
        count: Int,
        liveToken: String
    ): ApiResult<Unit> {
        return repo.sendLike(
            roomId = roomId,
            count = count,
            liveToken = liveToken
        )
    }
}
