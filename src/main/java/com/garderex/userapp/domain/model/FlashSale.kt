/*
 * Derives a group's phase and countdown from a caller-supplied clock, comparing it against the
 * group's millisecond bounds.
 */
package com.garderex.userapp.domain.model

fun flashSaleStatus(group: FlashSaleGroup, nowMs: Long): FlashSaleStatus {
    return when {
        nowMs < group.startTimestamp -> FlashSaleStatus.NOT_STARTED
        // Both bounds are inclusive, so nowMs equal to start or end counts as ACTIVE.
        nowMs > group.endTimestamp -> FlashSaleStatus.ENDED
        else -> FlashSaleStatus.ACTIVE
    }
}

fun remainingMs(group: FlashSaleGroup, nowMs: Long): Long {
    if (nowMs > group.endTimestamp) return 0L
    // For example, start 5000 with now 2000 returns 3000.
    val target = if (nowMs < group.startTimestamp) group.startTimestamp else group.endTimestamp
    return target - nowMs
}
