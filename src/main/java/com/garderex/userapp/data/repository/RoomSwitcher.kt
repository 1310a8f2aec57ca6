/*
 * Holds a move to another room, with the session id and token, as a suspend function run on
 * invoke.
 */
package com.garderex.userapp.data.repository

internal class RoomSwitcher(
    private val repo: LiveRoomRepositoryImpl,
    private val toRoomId: Long,
    private val sessionId: String,
    private val token: String,
) : suspend () -> Unit {
    override suspend fun invoke() {
        repo.api.switchRoom(toRoomId, sessionId, token)
    }
}
