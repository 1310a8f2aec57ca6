/*
 * Reacts to bank card effects. Every effect sets the toast state to the converted message, and
 * Saved and AccountDeleted then wait 900 ms before calling onSaved.
 */
package com.garderex.userapp.feature.mine

import androidx.compose.runtime.MutableState

import com.garderex.userapp.core.util.toSafeUserMessage

import kotlinx.coroutines.flow.FlowCollector

internal class BankCardEditorEffectCollector(
    private val onSaved: () -> Unit,
    private val toast: MutableState<String?>,
) : FlowCollector<BankCardEffect> {
    override suspend fun emit(value: BankCardEffect) {
        val effect = value
        when (effect) {
            is BankCardEffect.ShowMessage -> {
                toast.value = effect.message.toSafeUserMessage()
            }
            is BankCardEffect.Saved -> {
                toast.value = effect.message.toSafeUserMessage()
                // The pause keeps the toast showing for 900 ms before onSaved runs. Because emit
                // suspends, the collecting coroutine handles no further effects in the meantime.
                kotlinx.coroutines.delay(900L)
                onSaved()
            }
            is BankCardEffect.AccountDeleted -> {
                toast.value = effect.message.toSafeUserMessage()
                kotlinx.coroutines.delay(900L)
                onSaved()
            }
        }
    }
}
