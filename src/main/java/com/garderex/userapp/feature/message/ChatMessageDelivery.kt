/*
 * Reconciles the chat's local message list with send results and server data. Send failures become
 * an UNCONFIRMED or FAILED status plus a toast. confirms pairs a server copy with its local copy,
 * and the merge helpers use it to drop local duplicates, keep recalled copies and sort by
 * timestamp.
 */
package com.garderex.userapp.feature.message

import com.garderex.userapp.core.im.ImMessage
import com.garderex.userapp.core.im.ImMessageStatus
import com.garderex.userapp.core.im.ImSendUnconfirmedException
import com.garderex.userapp.core.util.toSafeUserMessage

/**
 * Only ImSendUnconfirmedException yields UNCONFIRMED; every other throwable yields FAILED.
 */
internal fun sendFailureStatus(error: Throwable): ImMessageStatus {
    return when (error) {
        is ImSendUnconfirmedException -> ImMessageStatus.UNCONFIRMED
        else -> ImMessageStatus.FAILED
    }
}

internal fun sendFailureEffect(error: Throwable, fallback: String): ChatEffect =
    ChatEffect.ShowToast(error.message.toSafeUserMessage(fallback))

/**
 * True only for a SENT message whose non-blank clientMessageId equals the local messageId or
 * clientMessageId and whose sender, target and scene also match.
 */
internal fun ImMessage.confirms(local: ImMessage): Boolean {
    if (status != ImMessageStatus.SENT) return false
    clientMessageId?.takeIf { confirmedId ->
        confirmedId.isNotBlank() && (confirmedId == local.messageId || confirmedId == local.clientMessageId)
    } ?: return false
    return senderId == local.senderId &&
        targetId == local.targetId &&
        scene == local.scene
}

internal fun mergeConfirmedMessage(
    current: List<ImMessage>,
    message: ImMessage,
): List<ImMessage> {
    // A recalled copy already in the list wins over the incoming message, so a later confirmation
    // cannot undo the recall.
    val merged = current.firstOrNull { it.messageId == message.messageId && it.recalled } ?: message
    return (current.filterNot { it.messageId == message.messageId || message.confirms(it) } + merged)
        .sortedBy { it.timestamp }
}

internal fun mergeLatestMessages(
    loadedMessages: List<ImMessage>,
    currentMessages: List<ImMessage>,
    messageIdsAtRequestStart: Set<String>,
    alwaysPreserveMessageIds: Set<String> = emptySet(),
): List<ImMessage> {
    // Drops current messages that were already SENT when the request began, unless they are in
    // alwaysPreserveMessageIds, and any message that a loaded message confirms. A pending local
    // message therefore stays until its server copy arrives.
    val preservedMessages = currentMessages.filter { message ->
        val sentAtRequestStart = message.messageId in messageIdsAtRequestStart &&
            message.status == ImMessageStatus.SENT &&
            message.messageId !in alwaysPreserveMessageIds
        !sentAtRequestStart && loadedMessages.none { loaded -> loaded.confirms(message) }
    }
    // Recalled current messages are added again so that mergeRecalledMessages can prefer them over
    // loaded duplicates.
    val merged = loadedMessages + preservedMessages + currentMessages.filter { it.recalled }
    return mergeRecalledMessages(merged)
}

/**
 * Keeps one message per messageId: the first recalled duplicate if there is one, otherwise the
 * first one seen.
 */
internal fun mergeRecalledMessages(messages: List<ImMessage>): List<ImMessage> =
    messages.groupBy { it.messageId }
        .map { (_, duplicates) -> duplicates.firstOrNull { it.recalled } ?: duplicates.first() }
        .sortedBy { it.timestamp }
