/*
 * Loads one page of the live-room list, making sure the page number is valid before handing the
 * query to the repository.
 */
package com.garderex.userapp.domain.usecase

import com.garderex.userapp.core.network.ApiResult
import com.garderex.userapp.core.pagination.PageResult
import com.garderex.userapp.domain.model.LiveRoom
import com.garderex.userapp.domain.model.RoomListQuery
import com.garderex.userapp.domain.repository.LiveRoomRepository

class GetLiveRoomListUseCase(
    private val repository: LiveRoomRepository,
) : UseCaseWithParam<RoomListQuery, ApiResult<PageResult<LiveRoom>>> {
    override suspend operator fun invoke(param: RoomListQuery): ApiResult<PageResult<LiveRoom>> {
        // Pages start at 1: page 0 or -3 is sent as page 1, while page 4 passes unchanged. Other
        // query fields are kept by copy.
        val safeParam = param.copy(page = param.page.coerceAtLeast(1))
        return repository.getRoomList(safeParam)
    }
}
