/*
 * Callable wrapper around the user repository: invoking it with a user id returns that user's
 * profile lookup result unchanged.
 */
package com.garderex.userapp.feature.main

import com.garderex.userapp.core.network.ApiResult
import com.garderex.userapp.domain.model.OtherUserProfile
import com.garderex.userapp.domain.repository.UserRepository

internal class DiscoverLiveProfileFetcher(
    private val repository: UserRepository,
) {
    suspend operator fun invoke(
        userId: Long,
    ): ApiResult<OtherUserProfile> = repository.getOtherUserProfile(userId)
}
