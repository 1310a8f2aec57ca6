/*
 * Handles one recovered server message item and records it if it answers the pending request.
 */
package com.garderex.userapp.core.im.ims

import com.garderex.userapp.core.im.ImMessage
import com.garderex.userapp.core.im.ImTarget
import com.garderex.userapp.core.im.ImUser

import java.util.concurrent.CancellationException

import kotlin.jvm.internal.Ref

import kotlinx.serialization.json.JsonObject

/**
 * recovered is a mutable holder, so the caller can read the match after each step.
 */
private suspend fun ImsImClient.recoverMessageStep(
    captured: Long,
    target: ImTarget,
    source: ImUser,
    clientMessageId: String,
    recovered: Ref.ObjectRef<ImMessage?>,
    request: ImsPendingRequest,
    messageItem: JsonObject,
) {
    // A stale revision stops recovery as a cancellation.
    if (captured != revision) throw CancellationException()
    val recoveredMessage = sent(messageItem, target, source, captured)
    // Only the item whose client id matches the request is kept.
    if (request.requestId == clientMessageId) recovered.element = recoveredMessage
}
