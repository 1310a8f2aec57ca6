/*
 * Passes the message of each ShowToast effect to onMessage as the effect flow is collected;
 * ShowToast is the only case handled.
 */
package com.garderex.userapp.feature.order

import kotlinx.coroutines.flow.FlowCollector

private class ToastEffectCollector(
    private val onMessage: (String) -> Unit,
) : FlowCollector<GoldBarOrderListEffect> {
    override suspend fun emit(value: GoldBarOrderListEffect) {
        when (value) {
            is GoldBarOrderListEffect.ShowToast -> onMessage(value.message)
        }
    }
}
