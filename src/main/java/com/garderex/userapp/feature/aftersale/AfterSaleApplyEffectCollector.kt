/*
 * Collects after-sale effects for the apply screen: each toast message is passed through
 * toSafeUserMessage and written into the shared toast state, and a Submitted effect runs the
 * onSubmitted callback.
 */
package com.garderex.userapp.feature.aftersale

import androidx.compose.runtime.MutableState
import com.garderex.userapp.core.util.toSafeUserMessage
import kotlinx.coroutines.flow.FlowCollector

private class AfterSaleApplyEffectCollector(
    private val onSubmitted: () -> Unit,
    private val toastState: MutableState<String>,
) : FlowCollector<AfterSaleEffect> {
    override suspend fun emit(value: AfterSaleEffect) {
        when (value) {
            is AfterSaleEffect.ShowToast -> toastState.value = value.message.toSafeUserMessage()
            AfterSaleEffect.Submitted -> onSubmitted()
        }
    }
}
