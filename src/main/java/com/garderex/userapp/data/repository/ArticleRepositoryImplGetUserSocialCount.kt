/*
 * Fetches the social counts for one user id through the repository's API and converts the response
 * to the domain model.
 */
package com.garderex.userapp.data.repository

import com.garderex.userapp.data.remote.dto.toDomain
import com.garderex.userapp.domain.model.UserSocialCount

internal suspend fun ArticleRepositoryImpl.getUserSocialCount(userId: Long): UserSocialCount =
    api.getUserSocialCount(userId)!!.toDomain()
