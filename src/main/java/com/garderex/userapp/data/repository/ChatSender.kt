/*
 * Holds one chat message for a room as a suspend function that sends it when invoked.
 */
package com.garderex.userapp.data.repository

internal class ChatSender(
    private val repo: LiveRoomRepositoryImpl,
    private val roomId: Long,
    private val content: String,
    private val token: String,
) : suspend () -> Unit {
    override suspend fun invoke() {
        repo.api.sendChat(roomId, content, token)
    }
}
