/*
 * Collects after-sale effects for the list screen, passing toast messages through
 * toSafeUserMessage into the shared toast state.
 */
package com.garderex.userapp.feature.aftersale

import androidx.compose.runtime.MutableState
import com.garderex.userapp.core.util.toSafeUserMessage
import kotlinx.coroutines.flow.FlowCollector

private class AfterSaleListEffectCollector(
    private val toastState: MutableState<String>,
) : FlowCollector<AfterSaleEffect> {
    override suspend fun emit(value: AfterSaleEffect) {
        when (value) {
            is AfterSaleEffect.ShowToast -> toastState.value = value.message.toSafeUserMessage()
            // A Submitted effect is ignored here, since this collector holds no submit callback.
            AfterSaleEffect.Submitted -> Unit
        }
    }
}
