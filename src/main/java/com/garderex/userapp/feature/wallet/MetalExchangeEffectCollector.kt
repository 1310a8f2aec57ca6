/*
 * Turns each MaterialOperationsEffect from a collected flow into Compose state writes. Every
 * effect updates messageState, and Completed also opens the pickup flow and sends Load to the
 * pickup view model.
 */
package com.garderex.userapp.feature.wallet

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.flow.FlowCollector

private class MetalExchangeEffectCollector(
    private val onRequireRealName: () -> Unit,
    private val pickupViewModel: PickupCheckoutViewModel,
    private val messageState: MutableState<String>,
    private val showPickupFlowState: MutableState<Boolean>
) : FlowCollector<MaterialOperationsEffect> {
    override suspend fun emit(effect: MaterialOperationsEffect) {
        when (effect) {
            is MaterialOperationsEffect.Message -> messageState.value = effect.value
            is MaterialOperationsEffect.Completed -> {
                messageState.value = effect.value
                showPickupFlowState.value = true
                pickupViewModel.sendEvent(PickupCheckoutEvent.Load)
            }
            MaterialOperationsEffect.RequireRealName -> {
                // RequireRealName carries no text, so a fixed prompt is written. It is set before
                // onRequireRealName runs, so the message is already in state when the callback
                // fires.
                messageState.value = "请先进行实名认证"
                onRequireRealName()
            }
        }
    }
}
