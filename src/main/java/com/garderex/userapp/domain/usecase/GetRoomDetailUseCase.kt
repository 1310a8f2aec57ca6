/*
 * Loads one live room's detail by its Long id through the room repository and returns its
 * ApiResult as is.
 */
package com.garderex.userapp.domain.usecase

import com.garderex.userapp.core.network.ApiResult
import com.garderex.userapp.domain.model.RoomDetail
import com.garderex.userapp.domain.repository.LiveRoomRepository

class GetRoomDetailUseCase(
    private val repo: LiveRoomRepository,
) : UseCaseWithParam<Long, ApiResult<RoomDetail>> {
    override suspend operator fun invoke(param: Long): ApiResult<RoomDetail> =
        repo.getRoomDetail(param)
}
