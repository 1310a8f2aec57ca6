/*
 * Loads one page of a user's follow list and returns the mapped users with the total count.
 */
package com.garderex.userapp.data.repository

import com.garderex.userapp.data.remote.dto.toDomain
import com.garderex.userapp.domain.model.FollowUser

internal suspend fun ArticleRepositoryImpl.getFollowList(
    page: Int, limit: Int, userId: Long, followType: Int
): Pair<List<FollowUser>, Int> {
    val d = api.getFollowList(page, limit, userId, followType)
    // The total needs no conversion here, since the response already holds it as an Int.
    return d.list.map { it.toDomain() } to d.total
}
