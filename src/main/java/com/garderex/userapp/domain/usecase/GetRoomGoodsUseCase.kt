/*
 * Loads the goods list for one live room by id and returns the repository's ApiResult without
 * filtering or mapping.
 */
package com.garderex.userapp.domain.usecase

import com.garderex.userapp.core.network.ApiResult
import com.garderex.userapp.domain.model.LiveGoods
import com.garderex.userapp.domain.repository.LiveRoomRepository

class GetRoomGoodsUseCase(
    private val repo: LiveRoomRepository,
) : UseCaseWithParam<Long, ApiResult<List<LiveGoods>>> {
    override suspend operator fun invoke(param: Long): ApiResult<List<LiveGoods>> =
        repo.getRoomGoods(param)
}
