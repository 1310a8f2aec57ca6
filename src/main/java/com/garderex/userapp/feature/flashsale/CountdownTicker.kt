/*
 * Ticks once a second, publishing the seconds left until the expire timestamp and expiring the
 * order when zero is reached.
 */
package com.garderex.userapp.feature.flashsale

import com.garderex.userapp.core.util.currentTimeMillis

import kotlinx.coroutines.delay

internal suspend fun FlashSaleConfirmViewModel.runCountdown(expireTimestamp: Long) {
    while (true) {
        val now = currentTimeMillis()
        // Remaining whole seconds, rounded up.
        val remaining = ((expireTimestamp - now + 999) / 1000).coerceAtLeast(0)
        updateState { it.copy(countdown = remaining, isExpired = remaining == 0L) }
        if (remaining == 0L) {
            expireOrder()
            break
        }
        delay(1_000)
    }
}
