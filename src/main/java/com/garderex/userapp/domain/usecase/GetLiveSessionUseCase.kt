/*
 * Fetches the live session through the room repository, passing its Boolean parameter straight
 * through.
 */
package com.garderex.userapp.domain.usecase

import com.garderex.userapp.core.network.ApiResult
import com.garderex.userapp.domain.model.LiveSession
import com.garderex.userapp.domain.repository.LiveRoomRepository

class GetLiveSessionUseCase(
    private val repository: LiveRoomRepository,
) : UseCaseWithParam<Boolean, ApiResult<LiveSession>> {
    /**
     * Adds no checks or mapping. The Boolean's meaning is decided by getLiveSession.
     */
    override suspend operator fun invoke(param: Boolean): ApiResult<LiveSession> =
        repository.getLiveSession(param)
}
