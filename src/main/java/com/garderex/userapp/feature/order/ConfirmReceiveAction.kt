/*
 * A no-argument callback that writes the order's id into the shared pendingConfirmReceiveId state.
 * A later call for another order replaces that id.
 */
package com.garderex.userapp.feature.order

import androidx.compose.runtime.MutableState
import com.garderex.userapp.domain.model.GoldBarOrder

private class ConfirmReceiveAction(
    private val order: GoldBarOrder,
    private val pendingConfirmReceiveId: MutableState<Long?>,
) : () -> Unit {
    override fun invoke() {
        pendingConfirmReceiveId.value = order.id
    }
}
