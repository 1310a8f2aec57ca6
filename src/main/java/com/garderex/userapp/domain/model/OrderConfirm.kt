/*
 * Holds what an order-confirmation screen needs for one pre-order: the delivery address, line
 * items, money amounts as strings, wallet balances and which payment options are open. It also
 * derives flags for whether an address exists and how the items are priced.
 */
package com.garderex.userapp.domain.model

/**
 * With an empty item list, both isPureFixedPrice and hasWeightPricedItems are false. An order
 * whose items mix fixed and weight pricing has the second flag true and the first false.
 */
data class OrderConfirm(
    val preOrderNo: String,
    val mallType: Int,
    // Address
    val addressId: Long,
    val realName: String,
    val phone: String,
    val addressDetail: String,
    val isDefaultAddress: Boolean = false,
    // Items
    val items: List<OrderConfirmItem>,
    // Amounts
    val proNum: Int,
    val proTotalFee: String,
    val proTotalWeight: String,
    val totalLaborCost: String,
    val totalAdditionalAmount: String,
    val totalFixedPrice: String = "0.00",
    val freightFee: String,
    val couponFee: String,
    val vipLevelDis: String,
    val payFee: String,
    // Wallet
    val userBalance: String,
    val userIntegral: Int,
    val couponId: Long?,
    val auBalance: String,
    val ptBalance: String,
    val agBalance: String,
    val metalType: Int,
    // Payment options
    val yuePayOpen: Boolean,
    val aliPayOpen: Boolean,
    val weixinPayOpen: Boolean,
    val selfMentionOpen: Boolean,
) {
    /**
     * Any addressId of zero or below counts as no address, so 0 gives false.
     */
    val hasAddress: Boolean get() = addressId > 0

    /**
     * True when the order has items and every item uses a fixed pricing mode.
     */
    val isPureFixedPrice: Boolean
        get() = items.isNotEmpty() && items.all { it.pricingMode.isFixed }

    /**
     * True when at least one item is not fixed-price.
     */
    val hasWeightPricedItems: Boolean
        get() = items.any { !it.pricingMode.isFixed }
}

/*
 * Works out which live room and session a checkout can be credited to, using the room and session
 * ids on its items. Only orders with mallType 0 get a source. A requested pair is kept only when
 * the items themselves produce exactly that pair; otherwise callers get a default
 * CheckoutLiveSource.
 */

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
