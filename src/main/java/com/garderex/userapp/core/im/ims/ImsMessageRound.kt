/*
 * Parses and validates customer-service round ids, and decides which pending requests must be
 * delivered in order together.
 */
package com.garderex.userapp.core.im.ims

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonObject

/**
 * Allows 1 to 20 digits with no leading zero.
 */
private val ClientRoundId = Regex("[1-9][0-9]{0,19}")

// Positive decimal without leading zeros that fits an unsigned 64-bit value.
fun JsonObject.roundId(): String? = text("round_id").takeIf {
    // Twenty digits can still overflow, so "18446744073709551616" matches the regex but fails
    // here.
    ClientRoundId.matches(it) && it.toULongOrNull() != null
}

/**
 * Throws if body is not a JSON object.
 */
fun ImsPendingRequest.content(): JsonObject =
    Json.parseToJsonElement(body).jsonObject

fun ImsPendingRequest.roundId(): String? = content().roundId()

fun ImsPendingRequest.isCustomerService(): Boolean =
    !targetId.startsWith("private:") && !targetId.startsWith("group:")

/**
 * A customer-service request without a valid round id must still be bound to a round.
 */
fun ImsPendingRequest.needsRoundBinding(): Boolean =
    isCustomerService() && roundId() == null

/**
 * Requests share a lane only within one conversation. Two customer-service rounds "5" and "6" are
 * separate lanes, but a missing round id joins any lane.
 */
fun ImsPendingRequest.sharesDeliveryLane(other: ImsPendingRequest): Boolean =
    conversationId == other.conversationId &&
        (!isCustomerService() || !other.isCustomerService() || roundId() == null || other.roundId() == null || roundId() == other.roundId())
