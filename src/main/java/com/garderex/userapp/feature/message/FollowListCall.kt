/*
 * Wraps ArticleRepository.getFollowList as a suspend callable, passing page, size, cursor and kind
 * straight through and returning its result unchanged.
 */
package com.garderex.userapp.feature.message

import com.garderex.userapp.core.network.ApiResult
import com.garderex.userapp.domain.model.FollowUser
import com.garderex.userapp.domain.repository.ArticleRepository

private class FollowListCall(
    private val repository: ArticleRepository
) {
    suspend operator fun invoke(page: Int, size: Int, cursor: Long, kind: Int): ApiResult<Pair<List<FollowUser>, Int>> = repository.getFollowList(page, size, cursor, kind)
}
