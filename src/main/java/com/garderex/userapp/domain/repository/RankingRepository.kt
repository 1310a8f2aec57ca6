/*
 * Supplies ranking data as a paged list of users, a top-three list, and the current ranking as a
 * remote DTO.
 */
package com.garderex.userapp.domain.repository

import com.garderex.userapp.core.network.ApiResult
import com.garderex.userapp.data.remote.dto.CurrentVIPRankingDto
import com.garderex.userapp.feature.ranking.RankingUser

interface RankingRepository {
    suspend fun getRankingList(page: Int, limit: Int): ApiResult<List<RankingUser>>
    /**
     * This default makes no request and returns code 503 unless it is overridden.
     */
    suspend fun getCurrentRanking(): ApiResult<CurrentVIPRankingDto> {
        return ApiResult.Error(503, "排名暂不可用")
    }
    suspend fun getTopThree(): ApiResult<List<RankingUser>>
}
