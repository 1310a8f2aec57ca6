/*
 * Two small helpers read the current order-confirm state and replace a text state's value.
 */
package com.garderex.userapp.feature.order

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

private fun orderConfirmStateOf(state: State<OrderConfirmState>): OrderConfirmState = state.value

/**
 * The new text fully replaces the old value, and Compose readers of this state recompose.
 */
internal fun setOrderConfirmScreenText(state: MutableState<String>, text: String) {
    state.value = text
}
