/*
 * Keeps IM client group state in step with membership. Clearing a group drops its subscription and
 * conversation, and an approved join subscribes to it. Custom messages are read to detect a
 * disband or kick.
 */
package com.garderex.userapp.feature.message

import com.garderex.userapp.core.im.ImClient
import com.garderex.userapp.core.im.ImMessage
import com.garderex.userapp.core.im.ImScene
import com.garderex.userapp.core.network.ApiResult
import com.garderex.userapp.domain.repository.GroupChatRepository

internal suspend fun clearGroupImState(
    imClient: ImClient,
    groupId: String,
) {
    // Each IM call is wrapped in runCatching so one failure neither stops later steps nor reaches
    // the caller.
    runCatching { imClient.unsubscribeGroups(listOf(groupId)) }
    // If conversations can't be fetched or none matches, cleanup ends after the unsubscribe.
    val conversation = runCatching { imClient.latestConversations() }
        .getOrNull()
        ?.firstOrNull { it.scene == ImScene.GROUP && it.id == groupId }
        ?: return
    runCatching { imClient.removeConversation(conversation) }
}

internal suspend fun acceptGroupMembership(
    repository: GroupChatRepository,
    imClient: ImClient,
    groupId: String,
    userId: Long,
): ApiResult<Unit> {
    val result = repository.approveJoin(groupId, userId)
    if (result is ApiResult.Success) {
        // Subscribes only after the server approves, and a subscribe failure is swallowed.
        runCatching { imClient.subscribeGroups(listOf(groupId)) }
    }
    return result
}

internal fun ImMessage.groupRemovalReason(currentUserId: Long): GroupRemovalReason? {
    if (scene != ImScene.GROUP || customType != "kick") return null
    return when (customPayload["operType"]?.lowercase()) {
        "disband" -> GroupRemovalReason.DISBANDED
        "kick" -> GroupRemovalReason.KICKED.takeIf {
            // The id must be positive and appear in userIds, so "12,345" matches 345 but not 34.
            currentUserId > 0 && customPayload["userIds"].containsUserId(currentUserId)
        }
        else -> null
    }
}

// Matches every run of digits in the payload against the given user id.
private fun String?.containsUserId(userId: Long): Boolean {
    if (this == null) return false
    return Regex("\\d+").findAll(this)
        .any { it.value.toLongOrNull() == userId }
}
