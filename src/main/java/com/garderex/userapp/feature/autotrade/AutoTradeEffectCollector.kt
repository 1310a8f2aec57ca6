/*
 * Turns one-off auto-trade effects into snackbar messages. Error and alert effects show the text
 * they carry, while create and cancel successes show fixed confirmation text.
 */
package com.garderex.userapp.feature.autotrade

import androidx.compose.material3.SnackbarHostState

import kotlinx.coroutines.flow.FlowCollector

class AutoTradeEffectCollector(
    private val snackbarHostState: SnackbarHostState,
) : FlowCollector<AutoTradeEffect> {
    /**
     * showSnackbar suspends until the message is dismissed, so effects sent to this collector are
     * shown one at a time, in the order they arrive.
     */
    override suspend fun emit(effect: AutoTradeEffect) {
        when (effect) {
            is AutoTradeEffect.ShowError ->
                snackbarHostState.showSnackbar(effect.message)

            AutoTradeEffect.CreateSuccess ->
                snackbarHostState.showSnackbar("预警设置成功")

            AutoTradeEffect.CancelSuccess ->
                snackbarHostState.showSnackbar("删除成功")

            is AutoTradeEffect.ShowAlert ->
                snackbarHostState.showSnackbar(effect.message)
        }
    }
}
