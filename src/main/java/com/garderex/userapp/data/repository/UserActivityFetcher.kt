/*
 * Holds a paged activity query for one user as a suspend function, run afresh on every invoke.
 */
package com.garderex.userapp.data.repository

import com.garderex.userapp.data.remote.api.UserLiveActivityApi
import com.garderex.userapp.domain.model.UserLiveActivity

internal class UserActivityFetcher(
    private val client: UserLiveActivityApi,
    private val userId: Long,
    private val page: Int,
    private val limit: Int,
) : suspend () -> UserLiveActivity {
    /**
     * Returns the domain model, not the raw response.
     */
    override suspend fun invoke() =
        client.getActivity(userId, page, limit).toDomain()
}
