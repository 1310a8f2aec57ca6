/*
 * Follows identity changes and restarts the quote connection so quotes never carry over from one
 * identity to the next. Repeated equal identities are dropped, and collectLatest cancels handling
 * still running for an older identity once a newer one arrives.
 */
package com.garderex.userapp.data.remote

import com.garderex.userapp.core.platform.AppLifecycleState
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.distinctUntilChanged

internal suspend fun GoldQuoteWsClient.observeIdentityChanges(changes: Flow<GoldQuoteIdentity>) {
    changes
        .distinctUntilChanged()
        .collectLatest { identity -> onIdentityChanged(identity) }
}

private suspend fun GoldQuoteWsClient.onIdentityChanged(identity: GoldQuoteIdentity) {
    // 身份变化时先断开旧连接；在后台时只切换身份并恢复缓存行情，不重新连接。
    val previousIdentity = activeIdentity
    // A first identity (previous null) or an unchanged one leaves the connection alone.
    if (previousIdentity != null && previousIdentity != identity) {
        disconnect()
        // Clearing it before connecting makes any URL build still running for the old identity
        // fail its identity check.
        activeIdentity = null
        if (lifecycleState.value == AppLifecycleState.BACKGROUND) {
            activeIdentity = identity
            // The old identity's ticks, klines and summaries are emptied before the new identity's
            // cache is loaded.
            _latestTicks.value = emptyMap()
            _latestKlines.value = emptyList()
            _latestMarketSummaries.value = emptyList()
            restoreCachedQuotes(identity)
            markCurrentQuotesUnavailable("缓存金价，等待行情更新")
        } else {
            connect()
        }
    }
}
