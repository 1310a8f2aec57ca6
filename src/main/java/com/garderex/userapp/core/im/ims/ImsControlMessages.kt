/*
 * Detects a queued customer-service message whose only content is the platform marker, by checking
 * the target, the JSON shape and the identifiers.
 */
package com.garderex.userapp.core.im.ims

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonObject

// True for the plain customer-service text message that only announces the client platform.
fun ImsPendingRequest.isPlatformProbe(): Boolean {
    if (path != "messages" || media != null || mimeType != null) return false
    if (targetId.startsWith("private:") || targetId.startsWith("group:")) return false
    // If intent is not valid JSON or not an object, the check returns false instead of throwing.
    val body = runCatching { Json.parseToJsonElement(intent).jsonObject }.getOrNull() ?: return false
    val keys = body.keys
    // round_id is allowed only when it passes roundId validation, so "007" rejects the request.
    val allowed = keys == setOf("client_msg_id", "text") || (keys == setOf("client_msg_id", "text", "round_id") && body.roundId() != null)
    // client_msg_id must echo requestId, and the stored body must match intent exactly.
    return allowed &&
        body.text("client_msg_id") == requestId &&
        body.text("text") == "@@SB_CS_PLATFORM_V1@@{\"platform\":\"kmp_app\"}" &&
        this.body == intent
}
