/*
 * Wraps a like request carrying a count for one room as a suspend function that sends it on
 * invoke.
 */
package com.garderex.userapp.data.repository

internal class LikeSender(
    private val repo: LiveRoomRepositoryImpl,
    private val roomId: Long,
    private val count: Int,
    private val token: String,
) : suspend () -> Unit {
    override suspend fun invoke() {
        repo.api.sendLike(roomId, count, token)
    }
}
