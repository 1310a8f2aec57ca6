/*
 * Updates the countdown text and expiry flag once a second until the payment expires. The expired
 * state is held for two seconds, then the code waits for the foreground before navigating to gold
 * bar orders.
 */
package com.garderex.userapp.feature.goldbar

import com.garderex.userapp.core.platform.AppLifecycleState
import com.garderex.userapp.core.util.currentTimeMillis
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.isActive

internal suspend fun CoroutineScope.runCountdown(
    model: GoldBarPayOrderViewModel,
    serverExpired: Boolean,
    expireMs: Long,
) {
    while (true) {
        // Cancellation, here or inside a delay, ends the function before the navigation below.
        if (!isActive) {
            return
        }
        val now = currentTimeMillis()
        val expired = isGoldBarPaymentExpired(serverExpired, expireMs, now)
        model.updateState {
            it.copy(
                countdownText = formatCountdownText(expireMs, now),
                countdownExpired = expired,
            )
        }
        if (expired) {
            delay(2_000)
            break
        }
        delay(1_000)
    }
    // Navigate only once the app is in the foreground again.
    model.lifecycleState.first { it == AppLifecycleState.FOREGROUND }
    model.sendEffect(GoldBarPayOrderEffect.NavigateGoldBarOrders)
}
