/*
 * Works out which live room and session a checkout can be credited to, using the room and session
 * ids on its items. Only orders with mallType 0 get a source. A requested pair is kept only when
 * the items themselves produce exactly that pair; otherwise callers get a default
 * CheckoutLiveSource.
 */
package com.garderex.userapp.domain.model

/** Keeps one source per room, and only when that room maps to a single session. */
fun Iterable<CheckoutLiveSource>.sanitizedCheckoutLiveSources(): List<CheckoutLiveSource> =
    filter { it.isValid }
        .groupBy { it.roomId }
        .mapNotNull { (roomId, sources) ->
            sources.map { it.sessionId }.distinct().singleOrNull()?.let { sessionId ->
                CheckoutLiveSource(roomId, sessionId)
            }
        }

/**
 * Returns null when mallType is not 0 or when the built source fails isValid.
 */
fun validatedLiveSourceOrNull(
    roomId: Long?,
    sessionId: Long?,
    mallType: Int = 0,
): CheckoutLiveSource? {
    if (mallType != 0) return null
    // Null ids become 0 before the validity check.
    return CheckoutLiveSource(roomId ?: 0L, sessionId ?: 0L)
        .takeIf { it.isValid }
}

fun List<OrderConfirmItem>.validatedLiveSource(
    requestedRoomId: Long,
    requestedSessionId: Long,
): CheckoutLiveSource {
    // A request with a zero or negative id is rejected before the items are scanned.
    if (requestedRoomId <= 0L || requestedSessionId <= 0L) {
        return CheckoutLiveSource()
    }
    // The request must match a derived source exactly. For example, items giving (5, 7) reject a
    // request for (5, 8).
    return validatedLiveSources()
        .firstOrNull { it.roomId == requestedRoomId && it.sessionId == requestedSessionId }
        ?: CheckoutLiveSource()
}

fun OrderConfirm.validatedLiveSource(
    requestedRoomId: Long,
    requestedSessionId: Long,
): CheckoutLiveSource =
    if (mallType == 0) {
        items.validatedLiveSource(requestedRoomId, requestedSessionId)
    } else {
        CheckoutLiveSource()
    }

/**
 * Any mallType other than 0 yields an empty list.
 */
fun OrderConfirm.validatedLiveSources(): List<CheckoutLiveSource> =
    if (mallType == 0) {
        items.validatedLiveSources()
    } else {
        emptyList()
    }

/** A room yields a source only when all its items share one positive session id. */
fun List<OrderConfirmItem>.validatedLiveSources(): List<CheckoutLiveSource> =
    asSequence()
        .filter { it.liveRoomId > 0L }
        .groupBy { it.liveRoomId }
        .mapNotNull { (roomId, rows) ->
            val liveSessionId = rows.firstOrNull()?.liveSessionId ?: 0L
            // Example: room 5 with sessions 7 and 7 gives (5, 7). Room 6 with sessions 7 and 8 is
            // dropped. Room 8 with session 0 is dropped.
            if (liveSessionId > 0L && rows.all { it.liveSessionId == liveSessionId }) {
                CheckoutLiveSource(roomId = roomId, sessionId = liveSessionId)
            } else {
                null
            }
        }
        .distinct()

/** Free shipping only when the list is non-empty and every item uses shipping template 9. */
fun bbMallShippingText(items: List<OrderConfirmItem>): String =
    if (items.isEmpty() || items.any { it.tempId != 9 }) "邮费到付" else "包邮"
