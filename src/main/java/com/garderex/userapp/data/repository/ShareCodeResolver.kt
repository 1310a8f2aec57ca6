/*
 * Turns a share code into a deferred suspend call that asks the API to resolve it.
 */
package com.garderex.userapp.data.repository

import com.garderex.userapp.data.remote.dto.LiveShareResolveDto

internal class ShareCodeResolver(
    private val repo: LiveRoomRepositoryImpl,
    private val code: String,
) : suspend () -> LiveShareResolveDto {
    override suspend fun invoke() = repo.api.resolveShareCode(code)
}
