/*
 * Turns each bank card effect into toast text held in a MutableState. Every effect kind passes its
 * message through toSafeUserMessage and writes the same state, so a new effect replaces any toast
 * not yet shown.
 */
package com.garderex.userapp.feature.mine

import androidx.compose.runtime.MutableState
import com.garderex.userapp.core.util.toSafeUserMessage
import kotlinx.coroutines.flow.FlowCollector

internal class BankCardEffectCollector(private val toast: MutableState<String?>) : FlowCollector<BankCardEffect> {
    override suspend fun emit(value: BankCardEffect) {
        when (value) {
            is BankCardEffect.ShowMessage -> toast.value = value.message.toSafeUserMessage()
            is BankCardEffect.Saved -> toast.value = value.message.toSafeUserMessage()
            is BankCardEffect.AccountDeleted -> toast.value = value.message.toSafeUserMessage()
        }
    }
}
