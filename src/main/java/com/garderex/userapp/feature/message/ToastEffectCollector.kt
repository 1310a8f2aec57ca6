/*
 * Collects MyGroupsEffect values and writes each ShowToast message into the shared toast state.
 * All other effects are ignored.
 */
package com.garderex.userapp.feature.message

import androidx.compose.runtime.MutableState

import kotlinx.coroutines.flow.FlowCollector

private class ToastEffectCollector(
    private val toastState: MutableState<String?>,
) : FlowCollector<MyGroupsEffect> {
    override suspend fun emit(value: MyGroupsEffect) {
        if (value is MyGroupsEffect.ShowToast) {
            toastState.value = value.message
        }
    }
}
