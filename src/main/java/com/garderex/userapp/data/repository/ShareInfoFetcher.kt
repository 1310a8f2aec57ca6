/*
 * Packages a room's share-info request, with its token, as a suspend function that runs only when
 * invoked.
 */
package com.garderex.userapp.data.repository

import com.garderex.userapp.data.remote.dto.LiveShareInfoDto

internal class ShareInfoFetcher(
    private val repo: LiveRoomRepositoryImpl,
    private val roomId: Long,
    private val liveToken: String,
) : suspend () -> LiveShareInfoDto {
    override suspend fun invoke() = repo.api.getShareInfo(roomId, liveToken)
}
