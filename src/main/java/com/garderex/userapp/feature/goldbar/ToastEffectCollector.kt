/*
 * Feeds gold bar order detail effects into a Compose state: toast messages pass through
 * toSafeUserMessage and are written to the shared MutableState, while NavigatePay is dropped
 * without action.
 */
package com.garderex.userapp.feature.goldbar

import androidx.compose.runtime.MutableState

import com.garderex.userapp.core.util.toSafeUserMessage

import kotlinx.coroutines.flow.FlowCollector

internal class ToastEffectCollector(
    private val toastDelegate: MutableState<String?>,
) : FlowCollector<GoldBarOrderDetailEffect> {
    override suspend fun emit(effect: GoldBarOrderDetailEffect) {
        when (effect) {
            is GoldBarOrderDetailEffect.ShowToast -> toastDelegate.value = effect.message.toSafeUserMessage()
            is GoldBarOrderDetailEffect.NavigatePay -> Unit
        }
    }
}
