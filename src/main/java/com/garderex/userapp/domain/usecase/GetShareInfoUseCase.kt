/*
 * Fetches share information for one live room by its Long id and passes the repository's ApiResult
 * straight back to the caller.
 */
package com.garderex.userapp.domain.usecase

import com.garderex.userapp.core.network.ApiResult
import com.garderex.userapp.domain.model.LiveShareInfo
import com.garderex.userapp.domain.repository.LiveRoomRepository

class GetShareInfoUseCase(
    private val repo: LiveRoomRepository,
) : UseCaseWithParam<Long, ApiResult<LiveShareInfo>> {
    override suspend operator fun invoke(param: Long): ApiResult<LiveShareInfo> =
        repo.getShareInfo(param)
}
