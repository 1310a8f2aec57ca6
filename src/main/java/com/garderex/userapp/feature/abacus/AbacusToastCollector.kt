/*
 * Applies abacus effects to screen state: each ShowToast effect passes its message through
 * toSafeUserMessage and writes the result into the shared toast state.
 */
package com.garderex.userapp.feature.abacus

import androidx.compose.runtime.MutableState

import com.garderex.userapp.core.util.toSafeUserMessage

import kotlinx.coroutines.flow.FlowCollector

internal class AbacusToastCollector(
    private val toast: MutableState<String>,
) : FlowCollector<AbacusEffect> {
    override suspend fun emit(value: AbacusEffect) {
        when (value) {
            is AbacusEffect.ShowToast -> {
                toast.value = value.message.toSafeUserMessage()
            }
        }
    }
}
