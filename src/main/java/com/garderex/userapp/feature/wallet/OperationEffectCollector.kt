/*
 * Applies each collected MaterialOperationsEffect to two Compose states. Every effect sets
 * messageState, but only Completed also flips completedState to true, and nothing here sets it
 * back.
 */
package com.garderex.userapp.feature.wallet

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.flow.FlowCollector

private class OperationEffectCollector(
    private val messageState: MutableState<String>,
    private val completedState: MutableState<Boolean>
) : FlowCollector<MaterialOperationsEffect> {
    override suspend fun emit(effect: MaterialOperationsEffect) {
        when (effect) {
            is MaterialOperationsEffect.Message -> messageState.value = effect.value
            is MaterialOperationsEffect.Completed -> {
                messageState.value = effect.value
                completedState.value = true
            }
            // RequireRealName has no payload, so a fixed prompt stands in as the message.
            MaterialOperationsEffect.RequireRealName -> messageState.value = "请先进行实名认证"
        }
    }
}
