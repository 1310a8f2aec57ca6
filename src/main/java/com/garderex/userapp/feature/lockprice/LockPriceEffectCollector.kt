package com.garderex.userapp.feature.lockprice

import androidx.compose.material3.SnackbarHostState
import kotlinx.coroutines.flow.FlowCollector

/**
 * Turns each lock-price effect into a snackbar message. Because emit suspends until showSnackbar
 * returns, effects from the collected flow are shown one after another, in order.
 */
internal class LockPriceEffectCollector(
    private val snackbarHostState: SnackbarHostState,
) : FlowCollector<LockPriceEffect> {
    override suspend fun emit(value: LockPriceEffect) {
        when (value) {
            is LockPriceEffect.ShowError -> snackbarHostState.showSnackbar(value.message)
            is LockPriceEffect.CreateSuccess -> snackbarHostState.showSnackbar("锁价单创建成功：${value.orderNo}")
            LockPriceEffect.CancelSuccess -> snackbarHostState.showSnackbar("锁价单已取消")
        }
    }
}
