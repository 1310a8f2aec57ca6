/*
 * Serves ranking data by delegating each call to RankingApi inside safeApiCall, so every result
 * comes back as safeApiCall's wrapped outcome.
 */
package com.garderex.userapp.data.repository

import com.garderex.userapp.core.network.safeApiCall
import com.garderex.userapp.core.util.DispatcherProvider
import com.garderex.userapp.data.remote.api.RankingApi
import com.garderex.userapp.data.remote.dto.toDomain
import com.garderex.userapp.domain.repository.RankingRepository

class RankingRepositoryImpl(
    private val api: RankingApi,
    private val dispatchers: DispatcherProvider
) : RankingRepository {

    override suspend fun getCurrentRanking() = safeApiCall {
        api.getCurrentRanking()
    }

    override suspend fun getTopThree() = safeApiCall {
        // Each top-three entry is mapped to its domain form.
        api.getTopThree().map { it.toDomain() }
    }

    override suspend fun getRankingList(page: Int, limit: Int) = safeApiCall {
        // Only the list of the paged response is kept and mapped; page and limit pass through
        // unchanged.
        api.getRankingList(page, limit).list.map { it.toDomain() }
    }
}
