/*
 * Writes each collected MaterialOperationsEffect into shared Compose state. Every branch sets
 * messageState, and Completed additionally marks completedState true, which this collector never
 * clears.
 */
package com.garderex.userapp.feature.wallet

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.flow.FlowCollector

private class TransferGoldEffectCollector(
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
            // This effect carries no value of its own, so a fixed prompt becomes the message.
            MaterialOperationsEffect.RequireRealName -> messageState.value = "请先进行实名认证"
        }
    }
}
