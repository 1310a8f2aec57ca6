/*
 * Declares suspending calls for the ranking board: a paged list, the top three users and the
 * current user's own ranking.
 */
package com.garderex.userapp.data.remote.api

import com.garderex.userapp.data.remote.dto.CurrentVIPRankingDto
import com.garderex.userapp.data.remote.dto.RankingListDataDto
import com.garderex.userapp.data.remote.dto.RankingUserDto

/**
 * An implementation that does not override getCurrentRanking inherits a default that throws
 * IllegalStateException through error().
 */
interface RankingApi {

    /**
     * 获取排行榜列表
     * @param page 页码
     * @param limit 每页数量
     */
    suspend fun getRankingList(
        page: Int,
        limit: Int
    ): RankingListDataDto

    /**
     * 获取前三名
     */
    suspend fun getTopThree(): List<RankingUserDto>

    /**
     * 获取个人排名 — 可选实现，默认抛出异常
     */
    suspend fun getCurrentRanking(): CurrentVIPRankingDto = error("个人排名接口未实现")
}
