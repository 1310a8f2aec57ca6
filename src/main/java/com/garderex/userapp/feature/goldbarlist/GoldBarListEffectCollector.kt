/*
 * Routes each one-shot effect from the gold bar list either to a navigation callback supplied by
 * the screen or to its snackbar host.
 */
package com.garderex.userapp.feature.goldbarlist

import androidx.compose.material3.SnackbarHostState
import kotlinx.coroutines.flow.FlowCollector

/**
 * 副作用收集器:把 [GoldBarListEffect] 翻译成导航 / Snackbar 动作。
 */
internal class GoldBarListEffectCollector(
    private val onDetail: (Long) -> Unit,
    private val onBuyNow: (String) -> Unit,
    private val onRequireLogin: () -> Unit,
    private val snackbarHostState: SnackbarHostState,
) : FlowCollector<GoldBarListEffect> {

    /**
     * A toast suspends here until its snackbar is dismissed or times out, so later effects in the
     * same flow wait behind it.
     */
    override suspend fun emit(value: GoldBarListEffect) {
        when (value) {
            is GoldBarListEffect.NavigateToDetail   -> onDetail(value.productId)
            GoldBarListEffect.RequireLogin          -> onRequireLogin()
            is GoldBarListEffect.NavigateToCheckout -> onBuyNow(value.orderNo)
            is GoldBarListEffect.ShowToast          -> snackbarHostState.showSnackbar(value.message)
        }
    }
}
