/*
 * Helpers for the chat screen, each computed only from the target, message or ids passed in, with
 * no shared state. Customer-service platform status travels as a text message starting with
 * CUSTOMER_SERVICE_PLATFORM_STATUS_PREFIX: customerServicePlatformStatusText builds one, and
 * isCustomerServicePlatformProbe recognises it so that filterVisible keeps it out of the list.
 */
package com.garderex.userapp.feature.message

import com.garderex.userapp.core.im.ImMessage
import com.garderex.userapp.core.im.ImMessageType
import com.garderex.userapp.core.im.ImScene
import com.garderex.userapp.core.im.ImTarget
import com.garderex.userapp.core.im.normalizeImUserId

const val CUSTOMER_SERVICE_PLATFORM_ID = "kmp_app"

const val CUSTOMER_SERVICE_PLATFORM_STATUS_PREFIX = "@@SB_CS_PLATFORM_V1@@"

fun chatScreenTitle(
    target: ImTarget,
    groupName: String?,
    groupMemberCount: Int?
): String {
    if (target.scene == ImScene.CUSTOMER_SERVICE) {
        // Example: a name "X客服 " trims and drops the suffix to "X", giving "X客服"; a blank name or
        // one that is just "客服" gives plain "客服".
        val tenantName = target.name
            .trim()
            .removeSuffix("客服")
            .takeIf(String::isNotBlank)
        return tenantName?.let { "$it客服" } ?: "客服"
    }
    val fallback = when (target.scene) {
        ImScene.GROUP -> "群聊"
        else -> "私聊"
    }
    val name = groupName
        ?.takeIf(String::isNotBlank)
        ?: target.name.takeIf(String::isNotBlank)
        ?: fallback
    if (target.scene != ImScene.GROUP || groupMemberCount == null) return name
    // A trailing "(n)" is stripped before the count is appended, so a group named "Team(3)" with 5
    // members shows "Team(5)", not "Team(3)(5)".
    return "${name.replace(Regex("\\(\\d+\\)$"), "")}($groupMemberCount)"
}

fun isGroupOwnerSender(
    senderId: String,
    groupOwnerUserId: Long?
): Boolean = groupOwnerUserId != null &&
    senderId.normalizeImUserId() == groupOwnerUserId

fun resolveGroupInviteAction(
    message: ImMessage,
    currentUserId: Long
): GroupInviteAction {
    val inviterId = message.customPayload["inviterId"].normalizeImUserId()
        ?: message.customPayload["ownerId"].normalizeImUserId()
        ?: message.senderId.normalizeImUserId()
    val inviteeId = message.customPayload["inviteeId"].normalizeImUserId()
    // The inviter, which falls back to the sender, gets OPEN_GROUP; when an invitee is named,
    // anyone else gets INVALID_RECIPIENT; with no invitee named, every other user gets ACCEPT.
    return when {
        inviterId != null && currentUserId == inviterId -> GroupInviteAction.OPEN_GROUP
        inviteeId != null && currentUserId != inviteeId -> GroupInviteAction.INVALID_RECIPIENT
        else -> GroupInviteAction.ACCEPT
    }
}

internal fun List<ImMessage>.filterVisible(
    accountUserId: Long,
    blockedUserIds: Set<Long>
): List<ImMessage> = filter { message ->
    val senderId = message.senderId.normalizeImUserId()
    !message.isCustomerServicePlatformProbe() &&
        !message.messageId.startsWith("cs-event-") &&
        (senderId == null || senderId == accountUserId || senderId !in blockedUserIds)
}

fun ImMessage.isCustomerServicePlatformProbe(): Boolean =
    scene == ImScene.CUSTOMER_SERVICE &&
        type == ImMessageType.TEXT &&
        text.startsWith(CUSTOMER_SERVICE_PLATFORM_STATUS_PREFIX)

fun ImMessage.customerServiceSessionAccepted(): Boolean? {
    if (scene != ImScene.CUSTOMER_SERVICE || type != ImMessageType.SYSTEM) {
        return null
    }
    // null means the message carries no session state.
    return when (customType) {
        "CS_ACCEPT", "CS_TRANSFER" -> true
        "CS_END" -> false
        else -> null
    }
}

fun customerServicePlatformStatusText(): String =
    CUSTOMER_SERVICE_PLATFORM_STATUS_PREFIX +
        """{"platform":"$CUSTOMER_SERVICE_PLATFORM_ID"}"""
