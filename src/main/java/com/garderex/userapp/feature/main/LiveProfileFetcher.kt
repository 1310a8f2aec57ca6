/*
 * Invoking an instance with a user id forwards to the repository's profile lookup and returns its
 * result unchanged, with no caching or mapping.
 */
package com.garderex.userapp.feature.main

import com.garderex.userapp.core.network.ApiResult
import com.garderex.userapp.domain.model.OtherUserProfile
import com.garderex.userapp.domain.repository.UserRepository

internal class LiveProfileFetcher(
    private val repository: UserRepository,
) {
    suspend operator fun invoke(
        userId: Long,
    ): ApiResult<OtherUserProfile> = repository.getOtherUserProfile(userId)
}
