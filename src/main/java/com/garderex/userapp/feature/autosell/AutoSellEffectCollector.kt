/*
 * Collects screen effects into Compose state. Each toast message is passed through
 * toSafeUserMessage and stored in toastState for display.
 */
package com.garderex.userapp.feature.autosell

import androidx.compose.runtime.MutableState

import com.garderex.userapp.core.util.toSafeUserMessage

import kotlinx.coroutines.flow.FlowCollector

internal class AutoSellEffectCollector(
    private val toastState: MutableState<String?>,
    private val priceState: MutableState<String>,
    private val weightState: MutableState<String>,
) : FlowCollector<AutoSellEffect> {
    override suspend fun emit(effect: AutoSellEffect) {
        when (effect) {
            is AutoSellEffect.ShowToast -> {
                toastState.value = effect.message.toSafeUserMessage()
                // The check uses the raw message, not the converted text. Only an exact "提交成功"
                // clears both inputs, so other messages leave what the user typed.
                if (effect.message == "提交成功") {
                    priceState.value = ""
                    weightState.value = ""
                }
            }
        }
    }
}
